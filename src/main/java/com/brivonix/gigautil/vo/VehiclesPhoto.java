package com.brivonix.gigautil.vo;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * A photo of a vehicle (table vehicles_photos).
 */
@Table(name = "vehicles_photos")
public class VehiclesPhoto implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The key is drawn from vehicles_photos_seq. The constructor also accepts null here.
	 */
	@Id
	@SequenceGenerator(name = "vehicles_photos_seq")
	@Column(name = "vehicle_photo_id")
	private Integer vehiclePhotoId;

	@Column(name = "vehicle_id")
	private Integer vehicleId;

	@Column(name = "photo")
	private byte[] photo;

	public VehiclesPhoto() {
	}

	public VehiclesPhoto(Number vehiclePhotoId, byte[] photo, Number vehicleId) {
		setVehiclePhotoId(vehiclePhotoId);
		// The photo bytes are kept as given, not copied, so later writes to the array show here.
		this.photo = photo;
		setVehicleId(vehicleId);
	}

	public Integer getVehiclePhotoId() {
		return vehiclePhotoId;
	}

	public void setVehiclePhotoId(Number vehiclePhotoId) {
		this.vehiclePhotoId = vehiclePhotoId == null ? null : vehiclePhotoId.intValue();
	}

	public Integer getVehicleId() {
		return vehicleId;
	}

	public void setVehicleId(Number vehicleId) {
		this.vehicleId = vehicleId == null ? null : vehicleId.intValue();
	}

	public byte[] getPhoto() {
		return photo;
	}

	public void setPhoto(byte[] photo) {
		this.photo = photo;
	}
}
