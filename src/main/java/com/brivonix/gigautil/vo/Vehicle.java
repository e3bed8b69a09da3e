package com.brivonix.gigautil.vo;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * A vehicle of a user (table vehicles), with its card or remote control. Two vehicles are equal when
 * they have the same id.
 */
@Table(name = "vehicles")
public class Vehicle implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@SequenceGenerator(name = "vehicles_seq")
	@Column(name = "vehicle_id")
	private Integer vehicleId;

	@Column(name = "user_id")
	private Integer userId;

	@Column(name = "number_plate")
	private String numberPlate;

	@Column(name = "color")
	private String color;

	@Column(name = "model")
	private String model;

	@Column(name = "brand")
	private String brand;

	@Column(name = "card_id")
	private Integer cardId;

	@Column(name = "control_id")
	private Integer controlId;

	/**
	 * These objects are not stored with the vehicle row. cardId and controlId are the mapped
	 * links, and the objects are set separately.
	 */
	@Transient
	private Card card;

	@Transient
	private Control control;

	@Transient
	private List<VehiclesPhoto> photos;

	@Transient
	private List<Group> vehicleGroups;

	@Transient
	private boolean remove;

	public Integer getVehicleId() {
		return vehicleId;
	}

	public void setVehicleId(Number vehicleId) {
		this.vehicleId = vehicleId == null ? null : vehicleId.intValue();
	}

	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Number userId) {
		this.userId = userId == null ? null : userId.intValue();
	}

	public String getNumberPlate() {
		return numberPlate;
	}

	public void setNumberPlate(String numberPlate) {
		this.numberPlate = numberPlate;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getBrand() {
		return brand;
	}

	public void setBrand(String brand) {
		this.brand = brand;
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

	public Card getCard() {
		return card;
	}

	public void setCard(Card card) {
		this.card = card;
	}

	public Control getControl() {
		return control;
	}

	public void setControl(Control control) {
		this.control = control;
	}

	public List<VehiclesPhoto> getPhotos() {
		return photos;
	}

	public void setPhotos(List<VehiclesPhoto> photos) {
		this.photos = photos;
	}

	public List<Group> getVehicleGroups() {
		return vehicleGroups;
	}

	public void setVehicleGroups(List<Group> vehicleGroups) {
		this.vehicleGroups = vehicleGroups;
	}

	public boolean isRemove() {
		return remove;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// A vehicle without an id equals only itself, so two unsaved vehicles never match.
		if (!(obj instanceof Vehicle) || vehicleId == null) {
			return false;
		}
		return vehicleId.equals(((Vehicle) obj).vehicleId);
	}

	@Override
	public int hashCode() {
		// A null id hashes to 0. Setting the id after putting a vehicle in a hash set or map
		// changes its hash, so set the id first.
		return Objects.hashCode(vehicleId);
	}
}
