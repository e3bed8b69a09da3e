/*
 * Sends a timezone request to every connected controller and combines their replies into one
 * summary. processCommand passes the request back to its responser first. For commands 1 to 4 it
 * then turns the Timezone into a byte payload, sends it through invokeCommand to each reachable
 * controller and keeps one ResponseHandler for each command sent; controllers it cannot reach are
 * collected instead. Each handler later calls removeHandler, and when the last one reports, one
 * command-31 package goes to the responser saved by processCommand. The lists inherited from
 * CommonBI are cleared at each command's start and after the summary, so an instance tracks one
 * batch at a time.
 */
package com.brivonix.gigaserver.business.commands;

import com.brivonix.gigaserver.business.ResponseHandler;
import com.brivonix.gigaserver.communication.SessionContainer;
import com.brivonix.gigaserver.communication.controllers.Command;
import com.brivonix.gigaserver.communication.controllers.DispatcherStatus;
import com.brivonix.gigaserver.communication.controllers.SocketContainer;
import com.brivonix.gigaserver.control.controllers.ControllerConstants;
import com.brivonix.gigaserver.interfaces.ControllerCommandInterface;
import com.brivonix.gigaserver.interfaces.ResponserInterface;
import com.brivonix.gigautil.enumerator.TypeResponseEnum;
import com.brivonix.gigautil.packages.Package;
import com.brivonix.gigautil.packages.PackageUtils;
import com.brivonix.gigautil.util.BundleUtil;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.vo.Controller;
import com.brivonix.gigautil.vo.Timezone;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class TimeZoneBI extends CommonBI implements
		ControllerCommandInterface {

	/**
	 * Stays true while no controller in the current batch has been reached; each case resets it to
	 * true, and removeHandler resets it after the summary.
	 */
	private boolean _allWhithoutCommunication = true;

	@Override
	public void processCommand(Package pkg, ResponserInterface responser) {
		// Saved for removeHandler, which sends the final summary to this responser after the last
		// controller reply.
		_responserInterface = responser;
		// The cast runs before the command is checked, so a package whose object is not a Timezone
		// throws ClassCastException even for an unknown command.
		Timezone timezone = (Timezone) pkg.getObject();
		responser.processResponse(pkg);

		// With no dispatchers at all, the method returns right after the echo: no lists are
		// cleared and no error package is sent.
		if (SocketContainer.getInstance().getAllDispatchers().isEmpty()) {
			return;
		}

		// Cleared before the loop so that the summary built in removeHandler lists only
		// controllers from this batch.
		_controllers.clear();
		_controllersWithoutCommunication.clear();
		_responserInterfaces.clear();

		// Per the log lines, 1 configures, 2 retrieves, 3 removes and 4 updates a timezone; 3 and
		// 4 reuse the CONFIGURE_TIME_ZONE command type and differ from 1 only in payload or
		// message key.
		switch (pkg.getCommand()) {
		case 1:
			_allWhithoutCommunication = true;
			Log.LOGGER.debug("Configure Timezone Command Received.");
			for (DispatcherStatus dispatcher : SocketContainer.getInstance()
					.getAllDispatchers()) {
				DispatcherStatus dispatcherStatus = SocketContainer
						.getInstance().getActiveDispatcherByController(
								dispatcher.getController().getControllerId());
				// A controller gets the command only if it has an active dispatcher and the
				// session behind this responser may address it; otherwise it is counted as without
				// communication.
				if (dispatcherStatus != null
						&& SessionContainer.getInstance().validateDestination(
								responser, dispatcher.getController()
										.getControllerId())) {
					// The flag drops as soon as a controller qualifies, even if invokeCommand then
					// fails; if every send fails, no handler is registered and neither the error
					// below nor a summary is sent.
					_allWhithoutCommunication = false;
					Command cmd = new Command();
					cmd.setCommandType(ControllerConstants.CONFIGURE_TIME_ZONE);
					cmd.setDestination(dispatcher.getController()
							.getNumberController());
					cmd.setPayload(getConfigureTimezonePayload(timezone));
					ResponseHandler responseHandler = new ResponseHandler(
							dispatcher, BundleUtil
									.getMsg("ipass.controller.command.configtimezone"),
							this);
					// update responsehandler just if the command was sent
					if (super.invokeCommand(dispatcher, cmd, pkg,
							responseHandler)) {
						// Only handlers of commands actually sent are tracked, because
						// removeHandler sends the summary when this collection becomes empty.
						_responserInterfaces.add(responseHandler);
					}
				} else {
					_controllersWithoutCommunication.add(dispatcher
							.getController());
				}
			}
			// The immediate error covers only the case where no controller was reachable; when
			// some are reachable, the unreachable ones are reported in removeHandler's summary
			// instead.
			if (_allWhithoutCommunication) {
				Package notify = new Package();
				notify.setKeyMsg("controller.without.communication");
				notify.setObject(_controllersWithoutCommunication.clone());
				notify.setId(PackageUtils.getId());
				notify.setType(TypeResponseEnum.ERROR);
				notify.setCommand(31);
				try {
					// Blocks the calling thread for one second before the error is sent; an
					// interrupt is only logged, and the error still goes out.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					Log.LOGGER.error("Exception: " + e.getMessage(), e);
				}
				responser.processResponse(notify);
			}

			break;

		case 2:
			_allWhithoutCommunication = true;
			Log.LOGGER.debug("Retrieve Timezone Command Received.");
			for (DispatcherStatus dispatcher : SocketContainer.getInstance()
					.getAllDispatchers()) {
				DispatcherStatus dispatcherStatus = SocketContainer
						.getInstance().getActiveDispatcherByController(
								dispatcher.getController().getControllerId());
				if (dispatcherStatus != null
						&& SessionContainer.getInstance().validateDestination(
								responser, dispatcher.getController()
										.getControllerId())) {
					_allWhithoutCommunication = false;
					Command cmd = new Command();
					cmd.setCommandType(ControllerConstants.RETRIEVE_TIME_ZONE);
					cmd.setDestination(dispatcher.getController()
							.getNumberController());
					// Asks for 3 entries; getRetrieveTimezonePayload caps the count at 8, so 3
					// passes through unchanged.
					cmd.setPayload(getRetrieveTimezonePayload(timezone, 3));
					ResponseHandler responseHandler = new ResponseHandler(
							dispatcher, BundleUtil
									.getMsg("ipass.controller.command.retrievetimezone"),
							this);
					// update responsehandler just if the command was sent
					if (super.invokeCommand(dispatcher, cmd, pkg,
							responseHandler)) {
						_responserInterfaces.add(responseHandler);
					}
				} else {
					_controllersWithoutCommunication.add(dispatcher
							.getController());
				}
			}
			if (_allWhithoutCommunication) {
				Package notify = new Package();
				notify.setKeyMsg("controller.without.communication");
				notify.setObject(_controllersWithoutCommunication.clone());
				notify.setId(PackageUtils.getId());
				notify.setType(TypeResponseEnum.ERROR);
				notify.setCommand(31);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					Log.LOGGER.error("Exception: " + e.getMessage(), e);
				}
				responser.processResponse(notify);
			}

			break;

		case 3:
			_allWhithoutCommunication = true;
			Log.LOGGER.debug("Remove Timezone Command Received.");
			for (DispatcherStatus dispatcher : SocketContainer.getInstance()
					.getAllDispatchers()) {
				DispatcherStatus dispatcherStatus = SocketContainer
						.getInstance().getActiveDispatcherByController(
								dispatcher.getController().getControllerId());
				if (dispatcherStatus != null
						&& SessionContainer.getInstance().validateDestination(
								responser, dispatcher.getController()
										.getControllerId())) {
					_allWhithoutCommunication = false;
					Command cmd = new Command();
					// Removal uses the configure command type; only the payload differs from case
					// 1: the code followed by 30 bytes of 0xFF.
					cmd.setCommandType(ControllerConstants.CONFIGURE_TIME_ZONE);
					cmd.setDestination(dispatcher.getController()
							.getNumberController());
					cmd.setPayload(getRemoveTimezonePayload(timezone));
					ResponseHandler responseHandler = new ResponseHandler(
							dispatcher, BundleUtil
									.getMsg("ipass.controller.command.removetimezone"),
							this);
					// update responsehandler just if the command was sent
					if (super.invokeCommand(dispatcher, cmd, pkg,
							responseHandler)) {
						_responserInterfaces.add(responseHandler);
					}
				} else {
					_controllersWithoutCommunication.add(dispatcher
							.getController());
				}
			}
			if (_allWhithoutCommunication) {
				Package notify = new Package();
				notify.setKeyMsg("controller.without.communication");
				notify.setObject(_controllersWithoutCommunication.clone());
				notify.setId(PackageUtils.getId());
				notify.setType(TypeResponseEnum.ERROR);
				notify.setCommand(31);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					Log.LOGGER.error("Exception: " + e.getMessage(), e);
				}
				responser.processResponse(notify);
			}

			break;

		case 4:
			_allWhithoutCommunication = true;
			Log.LOGGER.debug("Update Timezone Command Received.");
			for (DispatcherStatus dispatcher : SocketContainer.getInstance()
					.getAllDispatchers()) {
				DispatcherStatus dispatcherStatus = SocketContainer
						.getInstance().getActiveDispatcherByController(
								dispatcher.getController().getControllerId());
				if (dispatcherStatus != null
						&& SessionContainer.getInstance().validateDestination(
								responser, dispatcher.getController()
										.getControllerId())) {
					_allWhithoutCommunication = false;
					Command cmd = new Command();
					cmd.setCommandType(ControllerConstants.CONFIGURE_TIME_ZONE);
					cmd.setDestination(dispatcher.getController()
							.getNumberController());
					// Update sends the same payload as case 1; only the message key given to the
					// ResponseHandler differs.
					cmd.setPayload(getConfigureTimezonePayload(timezone));
					ResponseHandler responseHandler = new ResponseHandler(
							dispatcher, BundleUtil
									.getMsg("ipass.controller.command.updatetimezone"),
							this);
					// update responsehandler just if the command was sent
					if (super.invokeCommand(dispatcher, cmd, pkg,
							responseHandler)) {
						_responserInterfaces.add(responseHandler);
					}
				} else {
					_controllersWithoutCommunication.add(dispatcher
							.getController());
				}
			}
			if (_allWhithoutCommunication) {
				Package notify = new Package();
				notify.setKeyMsg("controller.without.communication");
				notify.setObject(_controllersWithoutCommunication.clone());
				notify.setId(PackageUtils.getId());
				notify.setType(TypeResponseEnum.ERROR);
				notify.setCommand(31);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					Log.LOGGER.error("Exception: " + e.getMessage(), e);
				}
				responser.processResponse(notify);
			}

			break;

		default:
			// The request was already echoed at the top, so this only marks the package as an
			// error; nothing further is sent from here.
			pkg.setKeyMsg("builder.error.commandNotFound");
			pkg.setType(TypeResponseEnum.ERROR);
			break;
		}
	}

	/**
	 * Builds the 31-byte timezone configuration payload; days without a
	 * start or end time are sent as 0xFFFF.
	 * 
	 * @param timezone
	 * @return
	 */
	public byte[] getConfigureTimezonePayload(Timezone timezone) {
		byte[] noTime = { (byte) 0xFF, (byte) 0xFF };
		byte[] sundayStart = noTime, sundayEnd = noTime, mondayStart = noTime, mondayEnd = noTime, tuesdayStart = noTime, tuesdayEnd = noTime, wednesdayStart = noTime, wednesdayEnd = noTime, thursdayStart = noTime, thursdayEnd = noTime, fridayStart = noTime, fridayEnd = noTime, saturdayStart = noTime, saturdayEnd = noTime;

		// Each time that is present goes through the inherited shortToByteArray, and only the
		// first two bytes of the result are copied into the payload; absent times keep the shared
		// 0xFFFF array, which is never written to.
		if (timezone.getSundayStart() != null)
			sundayStart = shortToByteArray(timezone.getSundayStart()
					.shortValue());
		if (timezone.getSundayEnd() != null)
			sundayEnd = shortToByteArray(timezone.getSundayEnd().shortValue());
		if (timezone.getMondayStart() != null)
			mondayStart = shortToByteArray(timezone.getMondayStart()
					.shortValue());
		if (timezone.getMondayEnd() != null)
			mondayEnd = shortToByteArray(timezone.getMondayEnd().shortValue());
		if (timezone.getTuesdayStart() != null)
			tuesdayStart = shortToByteArray(timezone.getTuesdayStart()
					.shortValue());
		if (timezone.getTuesdayEnd() != null)
			tuesdayEnd = shortToByteArray(timezone.getTuesdayEnd()
					.shortValue());
		if (timezone.getWednesdayStart() != null)
			wednesdayStart = shortToByteArray(timezone.getWednesdayStart()
					.shortValue());
		if (timezone.getWednesdayEnd() != null)
			wednesdayEnd = shortToByteArray(timezone.getWednesdayEnd()
					.shortValue());
		if (timezone.getThursdayStart() != null)
			thursdayStart = shortToByteArray(timezone.getThursdayStart()
					.shortValue());
		if (timezone.getThursdayEnd() != null)
			thursdayEnd = shortToByteArray(timezone.getThursdayEnd()
					.shortValue());
		if (timezone.getFridayStart() != null)
			fridayStart = shortToByteArray(timezone.getFridayStart()
					.shortValue());
		if (timezone.getFridayEnd() != null)
			fridayEnd = shortToByteArray(timezone.getFridayEnd().shortValue());
		if (timezone.getSaturdayStart() != null)
			saturdayStart = shortToByteArray(timezone.getSaturdayStart()
					.shortValue());
		if (timezone.getSaturdayEnd() != null)
			saturdayEnd = shortToByteArray(timezone.getSaturdayEnd()
					.shortValue());

		// Layout: byte 0 is the code, byte 1 the parent code with the holiday flag, byte 2 zero,
		// then fourteen two-byte times from Sunday start to Saturday end. With Sunday as day 0,
		// day d starts at offset 3 + 4d and ends at 5 + 4d; Wednesday, d = 3, gives start 15-16
		// and end 17-18.
		byte[] tzPayload = new byte[31];
		byte parentCode = 0;
		if (timezone.getParentCode() != null)
			parentCode = timezone.getParentCode().byteValue();

		boolean checkHoliday = timezone.getHoliday();

		// getCode must not be null; byteValue keeps only the low 8 bits, so an integer code of 300
		// would be sent as 44.
		tzPayload[0] = (timezone.getCode().byteValue());
		// The parent code must stay below 128 to keep the flag bit separate: parent 5 with holiday
		// gives 133, sent as 0x85, while parent 130 already sets bit 7 without a holiday.
		tzPayload[1] = ((byte) (parentCode + (checkHoliday ? 128 : 0))); // bit 7 flags holiday
		tzPayload[2] = (byte) 0;
		tzPayload[3] = ((byte) (sundayStart[0] & 0x00FF));
		tzPayload[4] = ((byte) (sundayStart[1] & 0x00FF));
		tzPayload[5] = ((byte) (sundayEnd[0] & 0x00FF));
		tzPayload[6] = ((byte) (sundayEnd[1] & 0x00FF));
		tzPayload[7] = ((byte) (mondayStart[0] & 0x00FF));
		tzPayload[8] = ((byte) (mondayStart[1] & 0x00FF));
		tzPayload[9] = ((byte) (mondayEnd[0] & 0x00FF));
		tzPayload[10] = ((byte) (mondayEnd[1] & 0x00FF));
		tzPayload[11] = ((byte) (tuesdayStart[0] & 0x00FF));
		tzPayload[12] = ((byte) (tuesdayStart[1] & 0x00FF));
		tzPayload[13] = ((byte) (tuesdayEnd[0] & 0x00FF));
		tzPayload[14] = ((byte) (tuesdayEnd[1] & 0x00FF));
		tzPayload[15] = ((byte) (wednesdayStart[0] & 0x00FF));
		tzPayload[16] = ((byte) (wednesdayStart[1] & 0x00FF));
		tzPayload[17] = ((byte) (wednesdayEnd[0] & 0x00FF));
		tzPayload[18] = ((byte) (wednesdayEnd[1] & 0x00FF));
		tzPayload[19] = ((byte) (thursdayStart[0] & 0x00FF));
		tzPayload[20] = ((byte) (thursdayStart[1] & 0x00FF));
		tzPayload[21] = ((byte) (thursdayEnd[0] & 0x00FF));
		tzPayload[22] = ((byte) (thursdayEnd[1] & 0x00FF));
		tzPayload[23] = ((byte) (fridayStart[0] & 0x00FF));
		tzPayload[24] = ((byte) (fridayStart[1] & 0x00FF));
		tzPayload[25] = ((byte) (fridayEnd[0] & 0x00FF));
		tzPayload[26] = ((byte) (fridayEnd[1] & 0x00FF));
		tzPayload[27] = ((byte) (saturdayStart[0] & 0x00FF));
		tzPayload[28] = ((byte) (saturdayStart[1] & 0x00FF));
		tzPayload[29] = ((byte) (saturdayEnd[0] & 0x00FF));
		tzPayload[30] = ((byte) (saturdayEnd[1] & 0x00FF));

		return tzPayload;
	}

	/**
	 * Same 31-byte length as the configure payload: the code, then 0xFF in the parent byte, the
	 * zero byte and all fourteen time slots.
	 */
	public byte[] getRemoveTimezonePayload(Timezone timezone) {
		byte tzPayload[] = { timezone.getCode().byteValue(), (byte) 0xFF,
				(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
				(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
				(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
				(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
				(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
				(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
				(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
				(byte) 0xFF };
		return tzPayload;
	}

	/**
	 * Two bytes: the code and the requested count, capped at 8; 3 stays 3 and 12 becomes 8, while
	 * values below 1 are not raised.
	 */
	public byte[] getRetrieveTimezonePayload(Timezone timezone,
			int quantityToRetrieve) {
		byte tzPayload[] = {
				timezone.getCode().byteValue(),
				(byte) ((quantityToRetrieve > 8) ? 8
						: quantityToRetrieve) };
		return tzPayload;
	}

	/**
	 * Each ResponseHandler calls this once its controller has answered or failed. Example with
	 * three handlers where the second fails on controller B: the first call leaves two handlers,
	 * the second leaves one and records B, and the third empties the set and sends an ERROR
	 * summary listing B.
	 */
	@Override
	public void removeHandler(ResponserInterface responseHandler, boolean isError, Controller controller) {
		_responserInterfaces.remove(responseHandler);
		if (_responserInterfaces.size() == 0) {
			Package notify = new Package();
			notify.setKeyMsg("ipass.msg.timezone.error");
			// The batch counts as an error if this last reply failed or an earlier one did; with
			// no failure and no unreachable controller, type and object stay as a new Package has
			// them.
			if (isError || _controllers.size() > 0) {
				notify.setType(TypeResponseEnum.ERROR);
				if(isError)
					_controllers.add(controller);
				// The HashSet drops controllers recorded twice, by Controller equality, and loses
				// their order.
				List<Controller> tempControllers = new ArrayList<Controller>(
						new HashSet<Controller>(_controllers));
				notify.setObject(tempControllers);
			}
			// Unreachable controllers are merged into the same list, so the summary names failed
			// and unreachable controllers together.
			if (_controllersWithoutCommunication.size() > 0) {
				notify.setType(TypeResponseEnum.ERROR);
				_controllers.addAll(_controllersWithoutCommunication);
				List<Controller> tempControllers = new ArrayList<Controller>(
						new HashSet<Controller>(_controllers));
				notify.setObject(tempControllers);
			}
			// The message key and command 31 are the same whether the batch succeeded or failed.
			notify.setCommand(31);
			_responserInterface.processResponse(notify);
			_controllers.clear();
			_controllersWithoutCommunication.clear();
			_allWhithoutCommunication = true;
		}else if(isError){
			_controllers.add(controller);
		}
	}
}
