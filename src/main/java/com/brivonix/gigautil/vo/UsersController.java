package com.brivonix.gigautil.vo;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Table;

/**
 * One user slot on one controller (table users_controllers): the user number used on the device,
 * its time zone, door bitmap and the card, remote control or PIN it stands for.
 */
@Table(name = "users_controllers")
public class UsersController implements Serializable {

	private static final long serialVersionUID = 1L;

	@EmbeddedId
	private UsersControllerPk pk;

	@Column(name = "user_id")
	private Integer userId;

	@Column(name = "timezone_id")
	private Integer timezoneId;

	@Column(name = "access_door")
	private byte[] accessDoor;

	@Column(name = "card_id")
	private Integer cardId;

	@Column(name = "control_id")
	private Integer controlId;

	@Column(name = "password")
	private Integer password;

	/**
	 * The key object is made here so getPk() is never null on a fresh row; callers such as tests
	 * set its fields directly.
	 */
	public UsersController() {
		pk = new UsersControllerPk();
	}

	/**
	 * Arguments are Number so values from any numeric column type fit. Each is narrowed with
	 * intValue, and null stays null.
	 */
	public UsersController(Number userId, Number controllerId, Number timezoneId, byte[] accessDoor,
			Number userNumber, Number cardId, Number password, Number controlId) {
		pk = new UsersControllerPk();
		pk.setControllerId(controllerId);
		pk.setUserNumber(userNumber);
		setUserId(userId);
		setTimezoneId(timezoneId);
		// The door bitmap is kept as given, not copied.
		this.accessDoor = accessDoor;
		setCardId(cardId);
		setPassword(password);
		setControlId(controlId);
	}

	/**
	 * A copy with its own key, so changing the copy's user number leaves this one untouched.
	 */
	@Override
	public UsersController clone() {
		// Only the key is new. Both objects share the same accessDoor array, so writing into its
		// bytes changes both.
		return new UsersController(userId, pk.getControllerId(), timezoneId, accessDoor, pk.getUserNumber(),
				cardId, password, controlId);
	}

	public UsersControllerPk getPk() {
		return pk;
	}

	public void setPk(UsersControllerPk pk) {
		this.pk = pk;
	}

	public Integer getUserId() {
		return userId;
	}

	/**
	 * intValue narrows: a Long of 4294967297 becomes 1, and 2.9 becomes 2.
	 */
	public void setUserId(Number userId) {
		this.userId = userId == null ? null : userId.intValue();
	}

	public Integer getTimezoneId() {
		return timezoneId;
	}

	public void setTimezoneId(Number timezoneId) {
		this.timezoneId = timezoneId == null ? null : timezoneId.intValue();
	}

	public byte[] getAccessDoor() {
		return accessDoor;
	}

	public void setAccessDoor(byte[] accessDoor) {
		this.accessDoor = accessDoor;
	}

	public Integer getCardId() {
		return cardId;
	}

	public void setCardId(Number cardId) {
		this.cardId = cardId == null ? null : cardId.intValue();
	}

	public Integer getControlId() {
		return controlId;
	}

	public void setControlId(Number controlId) {
		this.controlId = controlId == null ? null : controlId.intValue();
	}

	public Integer getPassword() {
		return password;
	}

	public void setPassword(Number password) {
		this.password = password == null ? null : password.intValue();
	}

	/**
	 * Key of users_controllers.
	 */
	public class UsersControllerPk implements Serializable {

		private static final long serialVersionUID = 1L;

		@Column(name = "controller_id")
		private Integer controllerId;

		@Column(name = "user_number")
		private Integer userNumber;

		public Integer getControllerId() {
			return controllerId;
		}

		public void setControllerId(Number controllerId) {
			this.controllerId = controllerId == null ? null : controllerId.intValue();
		}

		public Integer getUserNumber() {
			return userNumber;
		}

		public void setUserNumber(Number userNumber) {
			this.userNumber = userNumber == null ? null : userNumber.intValue();
		}
	}
}
