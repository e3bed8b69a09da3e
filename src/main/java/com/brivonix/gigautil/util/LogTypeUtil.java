package com.brivonix.gigautil.util;

import com.brivonix.gigautil.enumerator.ControllerModelEnum;
import com.brivonix.gigautil.vo.Controller;
import com.brivonix.gigautil.vo.Log;

/**
 * Direction of the passage a log records.
 */
public class LogTypeUtil {

	/**
	 * The localized "in" or "out" word (ipass.simpledetails.controller.type.in/out). Controller type 0
	 * is in and 1 is out; on a proximity controller the reader other than the controller's own
	 * serves the opposite direction.
	 */
	public static String verifyInOrOut(Controller controller, Log log) {
		// Any controller type other than 0 counts as out.
		boolean in = controller.getControllerType().intValue() == 0;
		// Flip only when the log's reader differs from the controller's own. If the log names
		// neither reader, logReader returns the controller's reader, so nothing flips.
		if (controller.getModel().intValue() == ControllerModelEnum.MIFARE.getValue().intValue()
				&& SigmaUtil.logReader(controller, log) != Boolean.TRUE.equals(controller.getReader())) {
			in = !in;
		}
		return BundleUtil.getString(in ? "ipass.simpledetails.controller.type.in" : "ipass.simpledetails.controller.type.out");
	}
}
