package com.brivonix.gigautil.vo;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * A door of a controller (table doors); address is its number on the controller. Doors sort by
 * address.
 */
@Table(name = "doors")
public class Doors implements Serializable, Comparable<Doors> {

	private static final long serialVersionUID = 1L;

	@Id
	@SequenceGenerator(name = "doors_seq")
	@Column(name = "door_id")
	private Integer doorId;

	@Column(name = "controller_id")
	private Integer controllerId;

	@Column(name = "name")
	private String name;

	/**
	 * The door's number on its controller. Doors sort by this number.
	 */
	@Column(name = "address")
	private Integer address;

	@Transient
	private boolean remove;

	public Integer getDoorId() {
		return doorId;
	}

	public void setDoorId(Number doorId) {
		this.doorId = doorId == null ? null : doorId.intValue();
	}

	public Integer getControllerId() {
		return controllerId;
	}

	public void setControllerId(Number controllerId) {
		this.controllerId = controllerId == null ? null : controllerId.intValue();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getAddress() {
		return address;
	}

	public void setAddress(Number address) {
		this.address = address == null ? null : address.intValue();
	}

	public boolean isRemove() {
		return remove;
	}

	@Override
	public int compareTo(Doors other) {
		// Null addresses sort first. Equality is Object identity, so two doors with the same
		// address still differ.
		return Objects.compare(address, other.address, Comparator.nullsFirst(Comparator.naturalOrder()));
	}
}
