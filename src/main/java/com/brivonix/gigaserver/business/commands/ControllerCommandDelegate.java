/*
 * Chooses the business handler for a value object by its runtime type and returns it as a
 * ControllerCommandInterface. delegate tests the types in a fixed order and the first instanceof
 * match wins; anything unmatched goes to UntreatedPackageBI. Each handler sits in a static field,
 * created on first request and reused afterwards, so every caller in the process shares one
 * instance per type, together with that instance's state.
 */
package com.brivonix.gigaserver.business.commands;

import com.brivonix.gigaserver.interfaces.ControllerCommandInterface;
import com.brivonix.gigautil.vo.Blacklist;
import com.brivonix.gigautil.vo.Card;
import com.brivonix.gigautil.vo.FingerPrintEnroll;
import com.brivonix.gigautil.vo.Hierarchy;
import com.brivonix.gigautil.vo.Holiday;
import com.brivonix.gigautil.vo.Operator;
import com.brivonix.gigautil.vo.SwitchDoor;
import com.brivonix.gigautil.vo.Synchronize;
import com.brivonix.gigautil.vo.Timezone;
import com.brivonix.gigautil.vo.User;
import com.brivonix.gigautil.vo.Visit;

/**
 * @see ControllerCommandInterface
 */
public class ControllerCommandDelegate {
	/**
	 * One static slot per handler; each stays null until its getter first runs.
	 */
	private static HolidayBI _holidayBI = null;
	private static TimeZoneBI _timeZoneBI = null;
	private static UserBI _userBI = null;
	private static UntreatedPackageBI _untreatedPkgBI = null;
	private static HierarchyBI _hierarchyBI = null;
	private static OperatorBI _operatorBI = null;
	private static SynchronizeBI _synchronizeBI = null;
	private static MifareBI _mifareBI = null;
	private static BlacklistBI _blacklistBI = null;
	private static BiometricBI _biometricBI = null;
	private static VisitBI _visitBI = null;
	private static ControllerBI _controllerBI = null;

	public static ControllerCommandInterface getInstance(Object obj) {
		return delegate(obj);
	}

	private static ControllerCommandInterface delegate(Object obj) {
		// The checks run top to bottom, so if one of these types extends another, the earlier
		// branch takes it.
		if (obj instanceof User) {
			return getUserBI();
		} else if (obj instanceof Holiday) {
			return getHolidayBI();
		} else if (obj instanceof Timezone) {
			return getTimeZoneBI();
		} else if (obj instanceof Hierarchy) {
			return getHierarchyBI();
		} else if (obj instanceof Operator) {
			return getOperatorBI();
		} else if (obj instanceof Synchronize) {
			return getSynchronizeBI();
		} else if (obj instanceof Card) {
			return getMifareBI();
		} else if (obj instanceof Blacklist) {
			return getBlacklistBI();
		} else if (obj instanceof FingerPrintEnroll) {
			return getBiometricBI();
		} else if (obj instanceof Visit) {
			return getVisitBI();
		} else if (obj instanceof SwitchDoor) {
			return getControllerBI();
		} else {
			// A null argument fails every instanceof test and lands here as well.
			return getUntreatedPackageBI();
		}
	}

	private static ControllerCommandInterface getOperatorBI() {
		if (_operatorBI == null) {
			_operatorBI = new OperatorBI();
		}
		return _operatorBI;
	}

	private static ControllerCommandInterface getUserBI() {
		if (_userBI == null) {
			_userBI = new UserBI();
		}
		return _userBI;
	}

	private static ControllerCommandInterface getHolidayBI() {
		if (_holidayBI == null) {
			_holidayBI = new HolidayBI();
		}
		return _holidayBI;
	}

	private static ControllerCommandInterface getTimeZoneBI() {
		if (_timeZoneBI == null) {
			_timeZoneBI = new TimeZoneBI();
		}
		return _timeZoneBI;
	}

	private static ControllerCommandInterface getUntreatedPackageBI() {
		if (_untreatedPkgBI == null) {
			_untreatedPkgBI = new UntreatedPackageBI();
		}
		return _untreatedPkgBI;
	}

	private static ControllerCommandInterface getHierarchyBI() {
		if (_hierarchyBI == null) {
			_hierarchyBI = new HierarchyBI();
		}
		return _hierarchyBI;
	}

	private static ControllerCommandInterface getSynchronizeBI() {
		if (_synchronizeBI == null) {
			_synchronizeBI = new SynchronizeBI();
		}
		return _synchronizeBI;
	}

	private static ControllerCommandInterface getMifareBI() {
		if (_mifareBI == null) {
			_mifareBI = new MifareBI();
		}
		return _mifareBI;
	}

	/**
	 * These three getters return the concrete class rather than the interface, though delegate
	 * still hands them out as the interface.
	 */
	private static BlacklistBI getBlacklistBI() {
		if (_blacklistBI == null) {
			_blacklistBI = new BlacklistBI();
		}
		return _blacklistBI;
	}

	private static BiometricBI getBiometricBI() {
		if (_biometricBI == null) {
			_biometricBI = new BiometricBI();
		}
		return _biometricBI;
	}
	
	private static VisitBI getVisitBI() {
		if (_visitBI == null) {
			_visitBI = new VisitBI();
		}
		return _visitBI;
	}

	/**
	 * Public, so the shared ControllerBI can be reached directly, not only through a SwitchDoor
	 * object.
	 */
	public static ControllerCommandInterface getControllerBI() {
		if (_controllerBI == null) {
			_controllerBI = new ControllerBI();
		}
		return _controllerBI;
	}
}
