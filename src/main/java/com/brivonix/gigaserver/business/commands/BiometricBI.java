/*
 * Drives fingerprint enrolment on a controller for a client session: processCommand turns an
 * enrol, acknowledge or remove request into a controller command, and removeHandler turns each
 * controller reply into a response for the same client. Both methods share the stored request,
 * responder and dispatcher, so each reply is answered with the id and command of the request this
 * instance last took. The dispatcher's enroll flag is set while an enrolment runs. It is cleared
 * when a remove is sent, when the controller reports success, or when any reply other than a step
 * frame arrives. A request for a controller without an active, validated dispatcher gets an error
 * reply at once.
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
import com.brivonix.gigautil.enumerator.FingerPrintEnrollEnum;
import com.brivonix.gigautil.enumerator.TypeResponseEnum;
import com.brivonix.gigautil.packages.Package;
import com.brivonix.gigautil.util.BundleUtil;
import com.brivonix.gigautil.util.ByteUtil;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.vo.Controller;
import com.brivonix.gigautil.vo.FingerPrintEnroll;
import com.brivonix.gigautil.vo.Fingerprint;
import com.brivonix.gigautil.vo.User;

public class BiometricBI extends CommonBI implements ControllerCommandInterface {

	/**
	 * Last request taken. removeHandler copies its id and command into every reply it builds, so
	 * it must be set before any reply arrives.
	 */
	private Package _package = null;
	/**
	 * Dispatcher of the enrolment in progress, or null when there is none; removeHandler reads it
	 * to decide whether a reply still belongs to an enrolment.
	 */
	private DispatcherStatus _dispatcherStatus = null;

	@Override
	public void processCommand(Package pkg, ResponserInterface responser) {
		_responserInterface = responser;
		_package = pkg;
		FingerPrintEnroll fingerPrintEnroll = (FingerPrintEnroll) _package.getObject();
		// Both the dispatcher lookup and the session check must pass; the session check limits
		// commands to controllers this responder may address.
		DispatcherStatus dispatcher = SocketContainer.getInstance().getActiveDispatcherByController(fingerPrintEnroll.getControllerID().intValue());
		if (dispatcher != null && SessionContainer.getInstance().validateDestination(responser, fingerPrintEnroll.getControllerID().intValue())) {
			Command cmdEnroll;
			_dispatcherStatus = dispatcher;
			if (fingerPrintEnroll.getCmd().intValue() == FingerPrintEnrollEnum.ENROLL.getValue()) {
				// The enroll flag is set before the command goes out. It is cleared on a
				// remove-user request, on a SUCCESS reply, and on a reply that ends the enrolment
				// (a refusal or a timeout).
				_dispatcherStatus.getDispatcher().setIsEnroll(true);
				sendEnroll(fingerPrintEnroll, dispatcher);
			} else {
				ResponseHandler responseHandler;
				if (fingerPrintEnroll.getCmd().intValue() == FingerPrintEnrollEnum.ACK.getValue()) {
					cmdEnroll = new Command();
					cmdEnroll.setCommandType(ControllerConstants.ACK);
					cmdEnroll.setDestination(dispatcher.getController().getNumberController());
					cmdEnroll.setPayload(null);
					responseHandler = new ResponseHandler(dispatcher, "ACK", this);
					Package packEnroll = new Package();
					// The ACK's reply package is tagged with the same ENROLL command code that
					// sendEnroll uses, not with an ACK code.
					packEnroll.setCommand((int) ByteUtil.byteArrayToLong(ControllerConstants.ENROLL));
					// The handler is kept only if invokeCommand reports the command went out;
					// removeHandler later drops it from the same list.
					if (super.invokeCommand(dispatcher, cmdEnroll, packEnroll, responseHandler)) {
						_responserInterfaces.add(responseHandler);
					}
					Log.LOGGER.debug("Sending ACK");
				} else if (fingerPrintEnroll.getCmd().intValue() == FingerPrintEnrollEnum.REMOVE_USER.getValue()) {
					cmdEnroll = new Command();
					cmdEnroll.setCommandType(ControllerConstants.REMOVE_FP);
					cmdEnroll.setDestination(dispatcher.getController().getNumberController());
					User user = new User();
					user.setUserNumber(fingerPrintEnroll.getUserNumber());
					Fingerprint fingerprint = new Fingerprint();
					fingerprint.setAddress(fingerPrintEnroll.getIndiceFP());
					// UserBI builds the remove payload from the user number and the fingerprint
					// slot given in the request.
					cmdEnroll.setPayload(new UserBI().getRemoveFP(user, fingerprint));
					responseHandler = new ResponseHandler(dispatcher, BundleUtil.getMsg("ipass.biometric.remove"), this);
					if (super.invokeCommand(dispatcher, cmdEnroll, new Package(), responseHandler)) {
						_responserInterfaces.add(responseHandler);
					}
					Log.LOGGER.debug("Sending Fingerprint Remove");
					if (_dispatcherStatus != null) {
						_dispatcherStatus.getDispatcher().setIsEnroll(false);
					}
				} else {
					// Any other cmd value is only logged, and the client gets no reply.
					Log.LOGGER.error("Unknown Comand ");
				}
			}
		} else {
			// With no active dispatcher or a rejected destination, the request itself is sent back
			// as an error and the stored request is cleared.
			_package.setType(TypeResponseEnum.ERROR);
			_package.setKeyMsg("controller.without.communication");
			_responserInterface.processResponse(_package);
			_package = null;
		}
	}

	/**
	 * Builds the ENROLL command with the three-byte payload from getPayloadSendEnroll, together
	 * with a handler carrying the begin-enrol message key. The handler is kept only if the send
	 * succeeded.
	 */
	private void sendEnroll(FingerPrintEnroll fingerPrintEnroll, DispatcherStatus dispatcher) {
		Log.LOGGER.debug("Sending Enroll");
		Command cmdEnroll = new Command();
		cmdEnroll.setCommandType(ControllerConstants.ENROLL);
		cmdEnroll.setDestination(dispatcher.getController().getNumberController());
		cmdEnroll.setPayload(getPayloadSendEnroll(fingerPrintEnroll));
		ResponseHandler responseHandler = new ResponseHandler(dispatcher, BundleUtil.getMsg("ipass.controller.command.beginenroll"), this);
		Package packEnroll = new Package();
		packEnroll.setCommand((int) ByteUtil.byteArrayToLong(ControllerConstants.ENROLL));
		if (super.invokeCommand(dispatcher, cmdEnroll, packEnroll, responseHandler)) {
			_responserInterfaces.add(responseHandler);
		}
		Log.LOGGER.debug("Enroll sent");
	}

	public void removeHandler(ResponserInterface responseHandler, boolean isError, Controller controller) {
		// The package held by the handler is the controller's reply, and its object picks the path
		// below. A byte array is parsed as a step frame; a Boolean, or any reply that arrives
		// during an enrolment, is answered as success or error.
		Package pkg = ((ResponseHandler) responseHandler).getPackage();
		Package response = new Package();
		// A handler reported as failed before any reply arrived is answered as a refusal.
		if (pkg == null) {
			pkg = new Package();
			pkg.setObject(false);
		}
		if (pkg != null) {
			this._responserInterfaces.remove(responseHandler);
			// Captured before the flag is cleared below, so the else-if branch can still tell that
			// this reply ended an enrolment.
			boolean enrolling = _dispatcherStatus != null;
			// Anything but a step frame (a refusal, a timeout) ends the enrolment, so log polling
			// resumes.
			if (!(pkg.getObject() instanceof byte[]) && _dispatcherStatus != null) {
				_dispatcherStatus.getDispatcher().setIsEnroll(false);
				_dispatcherStatus = null;
			}
			FingerPrintEnroll fingerPrintEnroll = new FingerPrintEnroll();
			if (pkg.getObject() instanceof byte[]) {
				byte[] answer = (byte[]) pkg.getObject();
				// Byte 11 of the frame selects the step. For the put-finger and remove-finger
				// steps, byte 12 carries the timeout; for example, answer[11] = 2 with answer[12]
				// = 30 gives PUT_FINGER_SECOND with timeout 30.
				switch (answer[11]) {
				case (byte) 152:
					// This case sets no cmd, so the client still gets a response, but with an
					// empty FingerPrintEnroll.
					Log.LOGGER.debug("User removed from enroll controller");
					break;
				case (byte) 1:
					fingerPrintEnroll.setCmd(FingerPrintEnrollEnum.PUT_FINGER_FIRST.getValue());
					fingerPrintEnroll.setTimeout(answer[12]);
					break;
				case (byte) 2:
					fingerPrintEnroll.setCmd(FingerPrintEnrollEnum.PUT_FINGER_SECOND.getValue());
					fingerPrintEnroll.setTimeout(answer[12]);
					break;
				case (byte) 3:
					fingerPrintEnroll.setCmd(FingerPrintEnrollEnum.PUT_FINGER_THIRD.getValue());
					fingerPrintEnroll.setTimeout(answer[12]);
					break;
				case (byte) 6:
					fingerPrintEnroll.setCmd(FingerPrintEnrollEnum.REMOVE_FINGER_FIRST.getValue());
					fingerPrintEnroll.setTimeout(answer[12]);
					break;
				case (byte) 7:
					fingerPrintEnroll.setCmd(FingerPrintEnrollEnum.REMOVE_FINGER_SECOND.getValue());
					fingerPrintEnroll.setTimeout(answer[12]);
					break;
				case (byte) 8:
					fingerPrintEnroll.setCmd(FingerPrintEnrollEnum.REMOVE_FINGER_THIRD.getValue());
					fingerPrintEnroll.setTimeout(answer[12]);
					break;
				case (byte) 9:
					fingerPrintEnroll.setCmd(FingerPrintEnrollEnum.FULL_CAMA.getValue());
					break;
				case (byte) 10:
					fingerPrintEnroll.setCmd(FingerPrintEnrollEnum.SUCCESS.getValue());
					// The 498-byte template is copied from offsets 12 through 509, so a success
					// frame must be at least 510 bytes long or arraycopy throws.
					byte[] template = new byte[498];
					System.arraycopy(answer, 12, template, 0, template.length);
					fingerPrintEnroll.setTemplate(template);
					if (_dispatcherStatus != null) {
						_dispatcherStatus.getDispatcher().setIsEnroll(false);
						_dispatcherStatus = null;
					}
					break;
				default:
					// Step values not listed above are passed on as an error with an empty
					// FingerPrintEnroll.
					response.setType(TypeResponseEnum.ERROR);
					break;
				}
				response.setObject(fingerPrintEnroll);
				response.setId(_package.getId());
				response.setCommand(_package.getCommand());
				_responserInterface.processResponse(response);
			} else if (pkg.getObject() instanceof Boolean || enrolling) {
				// An error reply with no flag in it (a timeout, a dropped connection) ends the
				// enrolment in progress as a refusal does; later ones find none and are dropped.
				if (!Boolean.TRUE.equals(pkg.getObject())) {
					response.setType(TypeResponseEnum.ERROR);
					// The reply's own message key is kept when it has one; otherwise the generic
					// enrolment key is used.
					if (pkg.getKeyMsg() == null || pkg.getKeyMsg().length() <= 0) {
						response.setKeyMsg("ipass.fingerprint.enroll");
					} else {
						response.setKeyMsg(pkg.getKeyMsg());
					}
				}
				// A TRUE reply is answered as a plain success with an empty FingerPrintEnroll. A
				// reply that is neither a byte array nor a Boolean and arrives while no enrolment
				// is running gets no response.
				response.setObject(fingerPrintEnroll);
				response.setId(_package.getId());
				response.setCommand(_package.getCommand());
				_responserInterface.processResponse(response);
			}
		}
	}

	/**
	 * Builds three bytes. payload[0] and payload[1] are elements 2 and 3 of the user number's
	 * intToByteArray form, and payload[2] is element 3 of the fingerprint index's form. The other
	 * elements are not sent.
	 */
	private byte[] getPayloadSendEnroll(FingerPrintEnroll fingerPrintEnroll) {
		byte[] payload = new byte[3];
		byte[] userNumber = intToByteArray(fingerPrintEnroll.getUserNumber().intValue());
		payload[0] = userNumber[2];
		payload[1] = userNumber[3];
		payload[2] = intToByteArray(fingerPrintEnroll.getIndiceFP().intValue())[3];
		return payload;
	}
}
