package com.brivonix.gigautil.vo;

import java.io.Serializable;

/**
 * One row of the user reports (by group, hierarchy or controller).
 */
public class UserReport implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String cpf;
	private String tel;
	private Integer userNumber;
	/**
	 * The photo bytes are stored as given, without copying.
	 */
	private byte[] photos;

	public void setName(String name) {
		this.name = name;
	}

	public void setCpf(String cpf) {
		this.cpf = cpf;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	/**
	 * Narrowed with intValue; null stays null.
	 */
	public void setUserNumber(Number userNumber) {
		this.userNumber = userNumber == null ? null : userNumber.intValue();
	}

	public void setPhotos(byte[] photos) {
		this.photos = photos;
	}
}
