package com.brivonix.gigautil.vo;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.List;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

import com.brivonix.gigautil.interfaces.Identiable;
import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * A person (or visitor) with access rights (table users). password is the PIN coded with
 * CriptoPwdUtil.XORNumber. Two users are equal when they have the same id, which is also the key
 * of the XML persistence.
 */
@Table(name = "users")
@XStreamAlias("user")
public class User implements Serializable, Identiable {

	/**
	 * Changing this value makes previously serialized users unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The id comes from users_seq. It is also what getId, equals and hashCode use.
	 */
	@Id
	@SequenceGenerator(name = "users_seq")
	@Column(name = "user_id")
	private Integer userId;

	@Column(name = "hierarchie_id")
	private Integer hierarchieId;

	@Column(name = "user_number")
	private Integer userNumber;

	@Column(name = "name")
	private String name;

	@Column(name = "cpf")
	private String cpf;

	@Column(name = "tel")
	private String tel;

	@Column(name = "type")
	private String type;

	@Column(name = "password")
	private Integer password;

	@Column(name = "access_mode_fp")
	private Integer accessModeFP;

	@Column(name = "access_mode_mifare")
	private Integer accessModeMifare;

	@Column(name = "access_mode_rfid")
	private Integer accessModeRFID;

	@Column(name = "passback")
	private Boolean passback;

	/**
	 * These Timestamps are stored and returned as the same instances, so changing one from outside
	 * changes this user.
	 */
	@Column(name = "preview_start")
	private Timestamp previewStart;

	@Column(name = "preview_end")
	private Timestamp previewEnd;

	@Column(name = "address")
	private String address;

	@Column(name = "description")
	private String description;

	/**
	 * The transient fields below are not columns of users. The lists are kept as given, without
	 * copying, and may be null.
	 */
	@Transient
	private List<Card> cards;

	@Transient
	private List<Control> remoteControl;

	@Transient
	private List<Fingerprint> fingerPrints;

	@Transient
	private List<UsersController> usersControllers;

	@Transient
	private List<UsersController> oldUsersControllers;

	@Transient
	private List<Group> groups;

	@Transient
	private List<Group> allGroups;

	@Transient
	private List<Vehicle> vehicles;

	@Transient
	private List<UsersPhoto> photos;

	@Transient
	private List<Hierarchy> hierarchies;

	@Transient
	private List<HierarchiesController> hierarchiesControllers;

	@Transient
	private List<Timezone> timeZonesAll;

	@Transient
	private List<Controller> controllersDoorsAll;

	/**
	 * Not stored in users; null on a new user.
	 */
	@Transient
	private Integer oldHierarchieId;

	@Transient
	private Integer oldUserNumber;

	/**
	 * These primitive flags are false on a new user, and canInsert is 0.
	 */
	@Transient
	private boolean visit;

	@Transient
	private boolean blacklist;

	@Transient
	private boolean unionOtherData;

	@Transient
	private int canInsert;

	public User() {
	}

	/**
	 * Instance used as a list filter; like User(), it leaves every field empty.
	 */
	public User(boolean filter) {
	}

	/**
	 * The parameters follow a fixed order. Many share the type Number or String, so a swap
	 * compiles silently. Number arguments are narrowed with intValue and null stays null, except
	 * canInsert, where null becomes 0.
	 */
	public User(Number userId, Number hierarchieId, Number userNumber, String name, String cpf, String tel,
			String type, Number password, Number accessModeFP, Number accessModeMifare, Number accessModeRFID,
			Boolean passback, Timestamp previewStart, Timestamp previewEnd, String address, String description,
			Number canInsert) {
		setUserId(userId);
		setHierarchieId(hierarchieId);
		setUserNumber(userNumber);
		this.name = name;
		this.cpf = cpf;
		this.tel = tel;
		this.type = type;
		setPassword(password);
		setAccessModeFP(accessModeFP);
		setAccessModeMifare(accessModeMifare);
		setAccessModeRFID(accessModeRFID);
		this.passback = passback;
		this.previewStart = previewStart;
		this.previewEnd = previewEnd;
		this.address = address;
		this.description = description;
		// canInsert is a primitive int, so it cannot hold null and maps null to 0.
		this.canInsert = canInsert == null ? 0 : canInsert.intValue();
	}

	/**
	 * This is the key of the XML persistence. It returns the boxed userId, which is null for a
	 * user that has no id yet.
	 */
	@Override
	public Object getId() {
		return userId;
	}

	public Integer getUserId() {
		return userId;
	}

	/**
	 * Narrowed with intValue, so a Long 4294967301 becomes 5. Changing the id of a user held in a
	 * HashSet or used as a HashMap key loses it, because hashCode follows userId.
	 */
	public void setUserId(Number userId) {
		this.userId = userId == null ? null : userId.intValue();
	}

	public Integer getHierarchieId() {
		return hierarchieId;
	}

	public void setHierarchieId(Number hierarchieId) {
		this.hierarchieId = hierarchieId == null ? null : hierarchieId.intValue();
	}

	public Integer getUserNumber() {
		return userNumber;
	}

	public void setUserNumber(Number userNumber) {
		this.userNumber = userNumber == null ? null : userNumber.intValue();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCpf() {
		return cpf;
	}

	public void setCpf(String cpf) {
		this.cpf = cpf;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Integer getPassword() {
		return password;
	}

	public void setPassword(Number password) {
		this.password = password == null ? null : password.intValue();
	}

	public Integer getAccessModeFP() {
		return accessModeFP;
	}

	public void setAccessModeFP(Number accessModeFP) {
		this.accessModeFP = accessModeFP == null ? null : accessModeFP.intValue();
	}

	public Integer getAccessModeMifare() {
		return accessModeMifare;
	}

	public void setAccessModeMifare(Number accessModeMifare) {
		this.accessModeMifare = accessModeMifare == null ? null : accessModeMifare.intValue();
	}

	public Integer getAccessModeRFID() {
		return accessModeRFID;
	}

	public void setAccessModeRFID(Number accessModeRFID) {
		this.accessModeRFID = accessModeRFID == null ? null : accessModeRFID.intValue();
	}

	public Boolean getPassback() {
		return passback;
	}

	public void setPassback(Boolean passback) {
		this.passback = passback;
	}

	public Timestamp getPreviewStart() {
		return previewStart;
	}

	public void setPreviewStart(Timestamp previewStart) {
		this.previewStart = previewStart;
	}

	public Timestamp getPreviewEnd() {
		return previewEnd;
	}

	public void setPreviewEnd(Timestamp previewEnd) {
		this.previewEnd = previewEnd;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public List<Card> getCards() {
		return cards;
	}

	public void setCards(List<Card> cards) {
		this.cards = cards;
	}

	public List<Control> getRemoteControl() {
		return remoteControl;
	}

	public void setRemoteControl(List<Control> remoteControl) {
		this.remoteControl = remoteControl;
	}

	public List<Fingerprint> getFingerPrints() {
		return fingerPrints;
	}

	public void setFingerPrints(List<Fingerprint> fingerPrints) {
		this.fingerPrints = fingerPrints;
	}

	public List<UsersController> getUsersControllers() {
		return usersControllers;
	}

	public void setUsersControllers(List<UsersController> usersControllers) {
		this.usersControllers = usersControllers;
	}

	public List<UsersController> getOldUsersControllers() {
		return oldUsersControllers;
	}

	public void setOldUsersControllers(List<UsersController> oldUsersControllers) {
		this.oldUsersControllers = oldUsersControllers;
	}

	public List<Group> getGroups() {
		return groups;
	}

	public void setGroups(List<Group> groups) {
		this.groups = groups;
	}

	public void setAllGroups(List<Group> allGroups) {
		this.allGroups = allGroups;
	}

	public List<Vehicle> getVehicles() {
		return vehicles;
	}

	public void setVehicles(List<Vehicle> vehicles) {
		this.vehicles = vehicles;
	}

	public List<UsersPhoto> getPhotos() {
		return photos;
	}

	public void setPhotos(List<UsersPhoto> photos) {
		this.photos = photos;
	}

	public List<Hierarchy> getHierarchies() {
		return hierarchies;
	}

	public void setHierarchies(List<Hierarchy> hierarchies) {
		this.hierarchies = hierarchies;
	}

	public List<HierarchiesController> getHierarchiesControllers() {
		return hierarchiesControllers;
	}

	public void setHierarchiesControllers(List<HierarchiesController> hierarchiesControllers) {
		this.hierarchiesControllers = hierarchiesControllers;
	}

	public List<Timezone> getTimeZonesAll() {
		return timeZonesAll;
	}

	public void setTimeZonesAll(List<Timezone> timeZonesAll) {
		this.timeZonesAll = timeZonesAll;
	}

	public List<Controller> getControllersDoorsAll() {
		return controllersDoorsAll;
	}

	public void setControllersDoorsAll(List<Controller> controllersDoorsAll) {
		this.controllersDoorsAll = controllersDoorsAll;
	}

	public Integer getOldHierarchieId() {
		return oldHierarchieId;
	}

	public void setOldHierarchieId(Number oldHierarchieId) {
		this.oldHierarchieId = oldHierarchieId == null ? null : oldHierarchieId.intValue();
	}

	public Integer getOldUserNumber() {
		return oldUserNumber;
	}

	public boolean isVisit() {
		return visit;
	}

	public void setVisit(boolean visit) {
		this.visit = visit;
	}

	public boolean isBlacklist() {
		return blacklist;
	}

	public void setBlacklist(boolean blacklist) {
		this.blacklist = blacklist;
	}

	public boolean isUnionOtherData() {
		return unionOtherData;
	}

	public int getCanInsert() {
		return canInsert;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// A user without an id equals only itself, so two users with null ids never match, even
		// with the same data.
		if (!(obj instanceof User) || userId == null) {
			return false;
		}
		return userId.equals(((User) obj).userId);
	}

	@Override
	public int hashCode() {
		// Gives 0 for a null id and matches equals: users with the same id share a hash.
		return Objects.hashCode(userId);
	}
}
