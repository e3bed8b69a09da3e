package com.brivonix.gigautil.vo;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * A user's card (table cards). credit, startDate, endDate, accessWord and controllerId are only
 * the data of a Mifare read or write command. Two cards are equal when they have the same tag.
 */
@Table(name = "cards")
public class Card implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@SequenceGenerator(name = "cards_seq")
	@Column(name = "card_id")
	private Integer cardId;

	@Column(name = "user_id")
	private Integer userId;

	@Column(name = "tag_id")
	private String tagId;

	/**
	 * The type_card column is mapped to panicChar.
	 */
	@Column(name = "type_card")
	private String panicChar;

	@Column(name = "user_number")
	private Integer userNumber;

	@Column(name = "access_mode")
	private Integer accessMode;

	@Column(name = "first")
	private Boolean first;

	@Column(name = "validate")
	private Timestamp validate;

	/**
	 * Transient fields are not stored, so they come back null, or false for remove, on every read
	 * from the table.
	 */
	@Transient
	private Integer oldUserNumber;

	@Transient
	private boolean remove;

	@Transient
	private Integer credit;

	@Transient
	private Date startDate;

	@Transient
	private Date endDate;

	@Transient
	private String accessWord;

	@Transient
	private Integer controllerId;

	public Card() {
	}

	/**
	 * Numeric arguments go through the setters, so any Number from a query is narrowed to Integer
	 * and null stays null.
	 */
	public Card(Number cardId, String tagId, String panicChar, Number userId, Number userNumber,
			Number accessMode, Boolean first, Timestamp validate) {
		setCardId(cardId);
		this.tagId = tagId;
		this.panicChar = panicChar;
		setUserId(userId);
		setUserNumber(userNumber);
		setAccessMode(accessMode);
		this.first = first;
		this.validate = validate;
	}

	public Integer getCardId() {
		return cardId;
	}

	public void setCardId(Number cardId) {
		this.cardId = cardId == null ? null : cardId.intValue();
	}

	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Number userId) {
		this.userId = userId == null ? null : userId.intValue();
	}

	public String getTagId() {
		return tagId;
	}

	public void setTagId(String tagId) {
		this.tagId = tagId;
	}

	public String getPanicChar() {
		return panicChar;
	}

	public void setPanicChar(String panicChar) {
		this.panicChar = panicChar;
	}

	public Integer getUserNumber() {
		return userNumber;
	}

	public void setUserNumber(Number userNumber) {
		this.userNumber = userNumber == null ? null : userNumber.intValue();
	}

	public Integer getAccessMode() {
		return accessMode;
	}

	public void setAccessMode(Number accessMode) {
		this.accessMode = accessMode == null ? null : accessMode.intValue();
	}

	public Boolean getFirst() {
		return first;
	}

	public void setFirst(Boolean first) {
		this.first = first;
	}

	public Timestamp getValidate() {
		return validate;
	}

	public void setValidate(Timestamp validate) {
		this.validate = validate;
	}

	public void setOldUserNumber(Number oldUserNumber) {
		this.oldUserNumber = oldUserNumber == null ? null : oldUserNumber.intValue();
	}

	public boolean isRemove() {
		return remove;
	}

	public Integer getCredit() {
		return credit;
	}

	public void setCredit(Number credit) {
		this.credit = credit == null ? null : credit.intValue();
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public String getAccessWord() {
		return accessWord;
	}

	public Integer getControllerId() {
		return controllerId;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// A card without a tag equals only itself, yet it shares hash 0 with every other tagless
		// card.
		if (!(obj instanceof Card) || tagId == null) {
			return false;
		}
		// Only the tag counts: cards with the same tag but different ids or users are equal, so a
		// Set keeps just one of them.
		return tagId.equals(((Card) obj).tagId);
	}

	@Override
	public int hashCode() {
		// Hash and equality both rest on tagId alone. Changing the tag of a card already in a
		// HashSet or HashMap loses it there.
		return Objects.hashCode(tagId);
	}
}
