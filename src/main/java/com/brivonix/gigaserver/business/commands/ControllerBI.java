/*
 * Turns door-switch requests into controller commands and reports the outcome to the requester.
 * processCommand echoes the incoming package, then for command 41 calls switchDoor. switchDoor
 * checks the SwitchDoor object and its controller's connection, encodes the doors as a 64-bit mask
 * with switchDoorPayload, and sends it through the inherited invokeCommand with a ResponseHandler
 * kept in _responserInterfaces. The requester then gets a second package typed by switchDoor's
 * result.
 */
package com.brivonix.gigaserver.business.commands;

import com.brivonix.gigaserver.business.ResponseHandler;
import com.brivonix.gigaserver.communication.controllers.Command;
import com.brivonix.gigaserver.communication.controllers.DispatcherStatus;
import com.brivonix.gigaserver.communication.controllers.SocketContainer;
import com.brivonix.gigaserver.control.controllers.ControllerConstants;
import com.brivonix.gigaserver.exception.CommandPayloadException;
import com.brivonix.gigaserver.interfaces.ControllerCommandInterface;
import com.brivonix.gigaserver.interfaces.ResponserInterface;
import com.brivonix.gigautil.enumerator.TypeResponseEnum;
import com.brivonix.gigautil.packages.Package;
import com.brivonix.gigautil.packages.PackageUtils;
import com.brivonix.gigautil.util.BundleUtil;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.vo.Controller;
import com.brivonix.gigautil.vo.Doors;
import com.brivonix.gigautil.vo.SwitchDoor;

import java.util.ArrayList;

public class ControllerBI extends CommonBI implements ControllerCommandInterface {

	public ControllerBI() {
	}

	@Override
	public void removeHandler(ResponserInterface responseHandler,
			boolean isException, Controller controller) {

	}

	@Override
	public void processCommand(Package pkg, ResponserInterface responser) {
		// The incoming package goes back first, so for command 41 the caller sees two responses:
		// this echo and the result notice below.
		responser.processResponse(pkg);
		if (pkg.getCommand() != 0) {
			switch (pkg.getCommand()) {
			case 41:
				try {
					Package switchResult = switchDoor(pkg.getObject());

					// SUCCESS only means the command was handed to the dispatcher; the
					// controller's own reply goes to the ResponseHandler made in switchDoor. Each
					// notice gets a fresh id but keeps the original object and command 41.
					if (switchResult.getType().equals(TypeResponseEnum.ERROR)) {
						Package notify = new Package();
						notify.setId(PackageUtils.getId());
						notify.setObject(pkg.getObject());
						notify.setType(TypeResponseEnum.ERROR);
						notify.setCommand(41);
						responser.processResponse(notify);
					} else {
						Package notify = new Package();
						notify.setId(PackageUtils.getId());
						notify.setType(TypeResponseEnum.SUCCESS);
						notify.setObject(pkg.getObject());
						notify.setCommand(41);
						responser.processResponse(notify);
					}
				} catch (CommandPayloadException e) {
					Log.LOGGER.error("Exception: "
							+ e.getMessage(), e);
					Package errorPackage = new Package();
					errorPackage.setType(TypeResponseEnum.ERROR);
					// Unlike the notices above, this package wraps the whole request package and
					// sets no id or command.
					errorPackage.setObject(pkg);
					responser.processResponse(errorPackage);
				}
				break;
				
			default:
				break;
			}

		}
	}

	public Package switchDoor(Object object) throws CommandPayloadException {

		Package response;
		response = new Package();
		response.setObject(object);
		response.setType(TypeResponseEnum.SUCCESS);

		// Any other object, a missing dispatcher, or a connection status other than 1 yields an
		// ERROR response and nothing is sent.
		if( object instanceof SwitchDoor) {
	
			Command cmd;
			Package pkg;
			Controller controller = ((SwitchDoor) object).getController();
			
			// The live dispatcher is looked up by controller id, while the command is addressed by
			// controller number.
			DispatcherStatus dispatcherStatus = SocketContainer.getInstance().getActiveDispatcherByController( controller.getControllerId().intValue() );
			
			if (dispatcherStatus != null && 
				dispatcherStatus.getConnectionStatus() == 1) {
				
				/* Commando de Switch Door */
				cmd = new Command();
				cmd.setCommandType(ControllerConstants.SWITCH_DOOR);
				cmd.setDestination(controller.getNumberController().intValue());
				cmd.setPayload(switchDoorPayload(controller));
	
				pkg = new Package();
				pkg.setCommand(41);
				pkg.setObject(object);
	
				ResponseHandler switchResponseHandler = new ResponseHandler(
						dispatcherStatus, 
						BundleUtil.getMsg("ipass.controller.command.switch.doors"), 
						this);
				
				// When invokeCommand returns false, a fresh handler is registered and told to
				// report the error, so the failure still reaches the handler path.
				if (invokeCommand(dispatcherStatus, cmd, pkg, switchResponseHandler)) {
					this._responserInterfaces.add(switchResponseHandler);
				} else {
					/**
					 * Caso ocorra uma exception na captura do controlador o package eh disparado com ERROR
					 */
					switchResponseHandler = new ResponseHandler(
						dispatcherStatus, 
						BundleUtil.getMsg("ipass.controller.command.switch.doors"), 
						this);
					this._responserInterfaces.add(switchResponseHandler);
					switchResponseHandler.reportError();
				}
	
			} else {
	
				response.setType(TypeResponseEnum.ERROR);
	
			}
		} else { 
			response.setType(TypeResponseEnum.ERROR);
		}
		return( response );
	}

	public byte[] switchDoorPayload(Controller controller) {
		
		if(controller != null) {
			ArrayList<Doors> doors = controller.getDoors();
			byte bitMaskValue[] = new byte[8]; // 64 bits
			int index;
				
			for (Doors door : doors) {
				
				// Addresses start at 1 and fill bits from the high end: address 1 sets 128 in byte
				// 0, and address 10 becomes 9, index 1, rest 1, so byte 1 is ORed with 2^6 = 64.
				int doorAddress = door.getAddress().intValue()-1;	// Ele zera um para adicionar no 0 senao o 1 vai para segunda byte	
				
				index = doorAddress/8;
				int rest = doorAddress%8;
				int decimal = (int) Math.pow(2, 7-rest); 
				
				bitMaskValue[index] |= decimal;							
			}
	
			// An empty door list or more than 64 doors gives null instead of the mask.
			if( bitMaskValue == null || 
					bitMaskValue.length < 8 || 
					doors.size() <= 0 || 
					doors.size() > 64 ) {
				Log.LOGGER.warn( "Controller.door size error or null" );
				bitMaskValue = null;					
			}
			return bitMaskValue;
		} else {
			return( null );
		}
	}
	
	public static void main(String[] args) {
		byte[] arrayByte = new byte[8];
		arrayByte[0] = (byte) 1;
		System.out.println (byteArrayToHexString(arrayByte));
	}
	
	/**
	 * Sets one door bit with the same numbering as switchDoorPayload, for doors 1 to 64 in an
	 * array of at least 8 bytes; otherwise only prints a message.
	 */
	public static void fillSwitchDoor(byte[] arrayByte, int door) {
			
		if(arrayByte != null && arrayByte.length >= 8 && door > 0 && door <= 64 ) {
			door--; // Ele zera um para adicionar no 0 senao o 1 vai para segunda byte	
				
			int index = door/8;
				
			int rest = door%8;
				
			int decimal = (int) Math.pow(2, 7-rest); 
							
			System.out.println(decimal);
						
			arrayByte[index] |= decimal;
			
		} else {
			System.out.println("Invalid byte[] or door number");
		}
	}
	
	/**
	 * Each byte is masked to 0..255 and written as unpadded hex plus " |", so {1, 0} becomes "1 |0
	 * |".
	 */
	public static String byteArrayToHexString(byte[] b){
		String result = "";
		for (int i=0; i < b.length; i++) {
		result +=
		Integer.toHexString(b[i] & 0xFF) +" |";
		}
		return result;
	}
	

}
