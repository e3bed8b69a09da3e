package com.brivonix.gigautil.enumerator;

/**
 * Controller models as stored in controllers.model and reported by the devices. The label is a
 * bundle key naming the model.
 */
public enum ControllerModelEnum {
	/**
	 * The numbers are stored and reported by the devices, so they must keep their values.
	 */
	VEHICLE(1, "ipass.controller.model.vehicle"),
	BIOMETRIC(2, "ipass.controller.model.biometric"),
	MIFARE(3, "ipass.controller.model.mifare"),
	RFID(4, "ipass.controller.model.rfid");

	private final Integer value;
	private final String label;

	private ControllerModelEnum(int value, String label) {
		this.value = value;
		this.label = label;
	}

	public Integer getValue() {
		return value;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * Any value that is not a known model gives MIFARE, the model the controller validation
	 * also assumes for unknown devices, so a log from an unknown model can still be stored.
	 */
	public static ControllerModelEnum fromValue(int value) {
		for (ControllerModelEnum model : values()) {
			if (model.value.intValue() == value) {
				return model;
			}
		}
		// Never returns null. Callers cannot tell an unknown value from a real 3.
		return MIFARE;
	}
}
