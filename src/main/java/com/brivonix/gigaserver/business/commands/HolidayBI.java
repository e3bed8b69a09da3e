/*
 * Sends holiday additions and removals to every reachable controller and gathers their answers
 * into one result for the client. processCommand echoes the client package, then sends a configure
 * or remove command per dispatcher and registers a ResponseHandler for each send that
 * invokeCommand accepted. Each handler later calls removeHandler, while failed or unreachable
 * controllers build up in the lists inherited from CommonBI. When the last handler is removed, one
 * command-31 package reports the outcome to the client that started the request.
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
import com.brivonix.gigautil.vo.Holiday;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Holiday Business Intelligence class.
 *
 *
 */
public class HolidayBI extends CommonBI implements ControllerCommandInterface {

	/** The _all whithout communication. */
	private boolean _allWhithoutCommunication = true;
	

	@Override
	public void processCommand(Package pkg, ResponserInterface responser) {

		// Kept for removeHandler, which sends the final summary to this client.
		_responserInterface = responser;

		Holiday holiday = (Holiday)pkg.getObject();

		// Drops handlers left from an earlier request so the count in removeHandler starts from
		// zero.
		_responserInterfaces.clear();

		responser.processResponse(pkg);

		// With no dispatchers at all the method returns after the echo, and no summary is sent.
		if (SocketContainer.getInstance().getAllDispatchers().isEmpty()) {
		  return;
		}

		_controllers.clear();
		_controllersWithoutCommunication.clear();
		
		switch (pkg.getCommand()) {
			case 1:{//Add holiday
				_allWhithoutCommunication = true;

				for (DispatcherStatus dispatcher : SocketContainer.getInstance().getAllDispatchers()) {

					// A controller counts as reachable only if it has an active dispatcher and the
					// session lets this client address it; every other controller goes to the
					// no-communication list.
					DispatcherStatus dispatcherStatus = SocketContainer.getInstance().getActiveDispatcherByController(dispatcher.getController().getControllerId().intValue());
			      	 
					if (dispatcherStatus != null && SessionContainer.getInstance().validateDestination(responser, dispatcher.getController().getControllerId().intValue())) {
					 _allWhithoutCommunication = false;
					 Command cmd = new Command();
                     cmd.setCommandType(ControllerConstants.CONFIGURE_HOLIDAY);
                     cmd.setDestination(dispatcher.getController().getNumberController().intValue());
                     cmd.setPayload(getConfigureHolidayPayload(holiday));

					 ResponseHandler responseHandler = new ResponseHandler(dispatcher, BundleUtil.getMsg("ipass.controller.command.addholiday"), this);
					 // A handler is registered only when invokeCommand reports the send succeeded,
					 // so removeHandler waits only for commands that were sent.
					 if (super.invokeCommand(dispatcher, cmd, pkg, responseHandler)) {
						   _responserInterfaces.add(responseHandler);
					 	}	
					} else {
						_controllersWithoutCommunication.add(dispatcher.getController());
					}
				}
				
	    		// If no controller was reachable, no handler will call back, so the error listing
	    		// the unreachable controllers is sent here after a one-second pause.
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
			}
			case 3:{//Delete holiday
				_allWhithoutCommunication = true;

				for (DispatcherStatus dispatcher : SocketContainer.getInstance().getAllDispatchers()) {
				  
					DispatcherStatus dispatcherStatus = SocketContainer.getInstance().getActiveDispatcherByController(dispatcher.getController().getControllerId().intValue());
				      	              	
					if (dispatcherStatus != null && SessionContainer.getInstance().validateDestination(responser, dispatcher.getController().getControllerId().intValue())) {
					  _allWhithoutCommunication = false;
					  Command cmd = new Command();
					  cmd.setCommandType(ControllerConstants.REMOVE_HOLIDAY);
					  cmd.setDestination(dispatcher.getController().getNumberController().shortValue());
					  cmd.setPayload(getRemoveHolidayPayload(holiday));

					  ResponseHandler responseHandler = new ResponseHandler(dispatcher, BundleUtil.getMsg("ipass.controller.command.removeholiday"), this);
 	              	
  					  if (super.invokeCommand(dispatcher, cmd, pkg, responseHandler)) {
  						_responserInterfaces.add(responseHandler);
					  }	
					} else {
						_controllersWithoutCommunication.add(dispatcher.getController());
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
			}
			// Unknown commands only mark the package as an error; nothing is sent to the
			// controllers.
			default: {
				pkg.setKeyMsg("builder.error.commandNotFound");
				pkg.setType(TypeResponseEnum.ERROR);
				break;
			}
		
			
		}
		
	}
	
  
	/**
	 * Add Holiday payload.
	 */
	public byte[] getConfigureHolidayPayload(Holiday holiday) {
		
		// Three bytes: a leading 0x01, the month plus one, and the day, e.g. month 4 and day 21
		// give {1, 5, 21}.
		byte [] holidayPayload = new byte[3];
    	holidayPayload[0] = (byte)0x01;
    	holidayPayload[1] = (byte)(holiday.getMonth().byteValue() + 1);
    	holidayPayload[2] = holiday.getDay().byteValue();

		return holidayPayload;

	}

	/**
	 * Remove Holiday Payload.
	 */
	public byte[] getRemoveHolidayPayload(Holiday holiday) {
		
		// The same month and day bytes as the add payload, without the leading 0x01.
		byte [] holidayPayload = new byte[2];
    	holidayPayload[0] = (byte)(holiday.getMonth().byteValue() + 1);
    	holidayPayload[1] = holiday.getDay().byteValue();

		return holidayPayload;

	}


	@Override
	public void removeHandler(ResponserInterface responseHandler, boolean isError, Controller controller) {

		// Each handler calls this when its controller answers; the summary goes out only once the
		// last registered handler is gone.
		_responserInterfaces.remove(responseHandler);
    	
		if (_responserInterfaces.size() == 0) {

			Package notify = new Package();
			notify.setKeyMsg("ipass.msg.holiday.error");

			// The result is an error if this answer failed or an earlier one did; the failing
			// controller is added, and duplicates are dropped through a HashSet, which also loses
			// the order.
			if (isError || _controllers.size() > 0) {
				notify.setType(TypeResponseEnum.ERROR);
				
				if (isError){
					_controllers.add(controller);
				}
				List<Controller> tempControllers = new ArrayList<Controller>(new HashSet<Controller>(_controllers));
				notify.setObject(tempControllers);
			}

			// Unreachable controllers are merged into the same list, so the client sees both kinds
			// of failure together.
			if (_controllersWithoutCommunication.size() > 0) {
				notify.setType(TypeResponseEnum.ERROR);
				_controllers.addAll(_controllersWithoutCommunication);
				List<Controller> tempControllers = new ArrayList<Controller>(new HashSet<Controller>(_controllers));
				notify.setObject(tempControllers);
			}

			// With no failures the package carries only the key and command 31, with no controller
			// list.
			notify.setCommand(31);
			_responserInterface.processResponse(notify);

			_controllers.clear();
			_controllersWithoutCommunication.clear();
			_allWhithoutCommunication = true;

		} else {
			// While other handlers are pending, a failure is only recorded, e.g. with three
			// handlers a failure in the second is kept until the third leaves and the summary is
			// built.
			if (isError){
 				_controllers.add(controller);
 			}
		}
	}
}
