package com.brivonix.gigautil.vo;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * A photo of a user (table users_photos).
 */
@Table(name = "users_photos")
public class UsersPhoto implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The key is drawn from users_photos_seq. The constructor also accepts null here.
	 */
	@Id
	@SequenceGenerator(name = "users_photos_seq")
	@Column(name = "user_photo_id")
	private Integer userPhotoId;

	@Column(name = "user_id")
	private Integer userId;

	@Column(name = "photo")
	private byte[] photo;

	public UsersPhoto() {
	}

	public UsersPhoto(Number userPhotoId, byte[] photo, Number userId) {
		setUserPhotoId(userPhotoId);
		// The photo bytes are kept as given, not copied, so later writes to the array show here.
		this.photo = photo;
		setUserId(userId);
	}

	public Integer getUserPhotoId() {
		return userPhotoId;
	}

	public void setUserPhotoId(Number userPhotoId) {
		this.userPhotoId = userPhotoId == null ? null : userPhotoId.intValue();
	}

	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Number userId) {
		this.userId = userId == null ? null : userId.intValue();
	}

	public byte[] getPhoto() {
		return photo;
	}

	public void setPhoto(byte[] photo) {
		this.photo = photo;
	}
}
