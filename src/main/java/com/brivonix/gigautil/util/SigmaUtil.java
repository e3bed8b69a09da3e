package com.brivonix.gigautil.util;

import com.brivonix.gigautil.enumerator.ControllerModelEnum;
import com.brivonix.gigautil.vo.Controller;
import com.brivonix.gigautil.vo.Log;
import com.brivonix.gigautil.vo.LogControlInfo;

import java.util.List;

/**
 * Builds the Sigma ids of the access points: the controller number followed by two digits for the
 * point (00 touch/biometric controller, 01/02 first/second reader of a proximity controller, the
 * door address of a vehicular gate).
 */
public class SigmaUtil {

	public static String getSigmaIDForTouchController(Controller controller) {
		return id(controller, 0);
	}

	/**
	 * @param reader true for the first reader, false for the second
	 */
	public static String getSigmaIDForProximityController(Controller controller, boolean reader) {
		return id(controller, reader ? 1 : 2);
	}

	public static String getSigmaIDForVehicularGate(Controller controller, int doorAddress) {
		return id(controller, doorAddress);
	}

	/**
	 * The id of the access point the log came from.
	 */
	public static String getSigmaIDForLogEvent(Controller controller, Log log) {
		int model = controller.getModel().intValue();
		if (model == ControllerModelEnum.MIFARE.getValue().intValue()) {
			return getSigmaIDForProximityController(controller, logReader(controller, log));
		}
		if (model == ControllerModelEnum.VEHICLE.getValue().intValue()) {
			return getSigmaIDForVehicularGate(controller, logDoor(log));
		}
		// Every model other than Mifare and vehicle gets the touch/biometric point 00.
		return getSigmaIDForTouchController(controller);
	}

	/**
	 * Zero-pads an event code to 4 characters.
	 */
	public static String padLeft(String code) {
		// Example: "12" becomes "0012". A code of 4 or more characters is kept whole.
		return String.format("%4s", code).replace(' ', '0');
	}

	/**
	 * The reader a log was read on: true for the first, false for the second; the controller's own
	 * reader when the log names neither.
	 */
	static boolean logReader(Controller controller, Log log) {
		LogControlInfo info = log.getLogControlInfo();
		// A log that marks both readers or neither does not say which one was used, so the
		// controller's own reader decides.
		if (info != null && info.getFirstReader() != info.getSecondReader()) {
			return info.getFirstReader();
		}
		// A null reader on the controller counts as the second reader.
		return Boolean.TRUE.equals(controller.getReader());
	}

	/**
	 * The first activated door, else the pressed button, else 0.
	 */
	private static int logDoor(Log log) {
		List<String> doors = log.getActivatedDoors();
		if (doors != null && !doors.isEmpty()) {
			// Door entries are parsed as integers, and only the first one is used.
			return Integer.parseInt(doors.get(0));
		}
		LogControlInfo info = log.getLogControlInfo();
		if (info != null) {
			// Buttons are checked in order, so the lowest pressed one wins.
			if (info.getButton1()) {
				return 1;
			} else if (info.getButton2()) {
				return 2;
			} else if (info.getButton3()) {
				return 3;
			} else if (info.getButton4()) {
				return 4;
			}
		}
		// 0 gives the point 00, the same as a touch controller.
		return 0;
	}

	private static String id(Controller controller, int point) {
		// Example: controller 12, second reader gives "1202". The point has at least two digits,
		// so a door address of 100 makes it three.
		return controller.getNumberController() + String.format("%02d", point);
	}
}
