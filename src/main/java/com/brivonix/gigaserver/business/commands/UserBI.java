/*
 * Turns user insert, retrieve, remove and update requests into controller commands and sends them
 * to every controller the user is linked to. processCommand picks an active dispatcher for each
 * target, builds a byte payload with the get*Payload helpers, and hands each command to
 * invokeCommand with its own ResponseHandler. Those handlers are tracked in a shared list, while
 * unreachable controllers are gathered in a second list. removeHandler takes each finished handler
 * off the list; when the last one is gone it sends one summary package. If no target could be
 * reached at all, an error notice is sent straight away instead.
 */
package com.brivonix.gigaserver.business.commands;

import com.brivonix.gigaserver.business.ResponseHandler;
import com.brivonix.gigaserver.communication.SessionContainer;
import com.brivonix.gigaserver.communication.controllers.Command;
import com.brivonix.gigaserver.communication.controllers.DispatcherStatus;
import com.brivonix.gigaserver.communication.controllers.SocketContainer;
import com.brivonix.gigaserver.control.controllers.ControllerConstants;
import com.brivonix.gigaserver.exception.CommandPayloadException;
import com.brivonix.gigaserver.interfaces.ControllerCommandInterface;
import com.brivonix.gigaserver.interfaces.ResponserInterface;
import com.brivonix.gigautil.enumerator.ControllerModelEnum;
import com.brivonix.gigautil.enumerator.TypeResponseEnum;
import com.brivonix.gigautil.packages.Package;
import com.brivonix.gigautil.packages.PackageUtils;
import com.brivonix.gigautil.util.BundleUtil;
import com.brivonix.gigautil.util.ByteUtil;
import com.brivonix.gigautil.util.CriptoPwdUtil;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.vo.Card;
import com.brivonix.gigautil.vo.Control;
import com.brivonix.gigautil.vo.Controller;
import com.brivonix.gigautil.vo.Fingerprint;
import com.brivonix.gigautil.vo.Timezone;
import com.brivonix.gigautil.vo.User;
import com.brivonix.gigautil.vo.UsersController;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Holds per-command state in inherited lists: the pending handlers, the controllers that reported
 * errors, and the controllers without communication. The instance therefore serves one command at
 * a time, and removeHandler empties the controller lists again once the command finishes.
 */
public class UserBI extends CommonBI implements ControllerCommandInterface {
	
	/**
	 * Stays true until at least one target controller is both connected and valid for this
	 * session. Each command case resets it to true at its start, and removeHandler resets it after
	 * the summary.
	 */
	private boolean _allWhithoutCommunication = true;

	/**
	 * Handles command codes 1 (insert), 2 (retrieve), 18 (remove) and 4 (update) for the User
	 * carried in the package. For each UsersController link, the target must have an active
	 * dispatcher and pass SessionContainer.validateDestination. A target that fails either check
	 * is listed as without communication and gets no command.
	 */
	@Override
	public void processCommand(Package pkg, ResponserInterface responser) {
		this._responserInterface = responser;
		User user = (User) pkg.getObject();
		// The request package is echoed to the caller first. Any error notice built below follows
		// after this echo.
		if (responser != null) {
			responser.processResponse(pkg);
		}
	    // With no dispatchers registered, nothing is cleared and no notice is sent, so the echo is
	    // the only response.
	    if (SocketContainer.getInstance().getAllDispatchers().isEmpty()) {
	    	return;
		}
	    // Clearing here means the final summary from removeHandler lists only controllers touched
	    // by this command.
	    _controllers.clear();
	    _controllersWithoutCommunication.clear();
	    _responserInterfaces.clear();
		// A command code outside these four cases does nothing after the lists are cleared.
		switch (pkg.getCommand()) {
			case 1: // INSERIR USUARIO
				_allWhithoutCommunication = true;
				Log.LOGGER.debug("USER INSERT COMMAND: " + user.getName());
				// Visitor users get no insert commands and no without-communication notice.
				if (!user.isVisit()) {
					for (UsersController uc : user.getUsersControllers()) {
						DispatcherStatus d = SocketContainer.getInstance().getActiveDispatcherByController(uc.getPk().getControllerId().intValue());
						// A connected controller the session may not address is treated exactly
						// like a disconnected one.
						if (d != null && SessionContainer.getInstance().validateDestination(responser, uc.getPk().getControllerId().intValue())) {
			            	try {
			            		// On biometric controllers, each fingerprint is uploaded before
			            		// the INSERT_USER command is sent, so the controller receives the
			            		// templates first. For example, a user with three fingerprints,
			            		// one of them flagged for removal, yields two UPLOAD_FP commands
			            		// and then one insert.
			            		if (d.getController().getModel().intValue()
			            				== ControllerModelEnum.BIOMETRIC.getValue().intValue()) {
			            			for (Fingerprint fingerprint : user.getFingerPrints()) {
			            				if (!fingerprint.isRemove()) {
			            					Command cmd = new Command();
			            					cmd.setCommandType(ControllerConstants.UPLOAD_FP);
			            					cmd.setDestination(d.getController().getNumberController().intValue());
			            					cmd.setPayload(getUploadFP(user, d.getController(), fingerprint));
			            					ResponseHandler responseHandler = new ResponseHandler(d, BundleUtil.getMsg("ipass.controller.command.addfingerprint"), this);
			            					// Only commands that invokeCommand accepted get their
			            					// handler tracked. A rejected command therefore never
			            					// holds up the final summary in removeHandler.
			            					if (super.invokeCommand(d, cmd, pkg, responseHandler)) {
			            						_responserInterfaces.add(responseHandler);
			            					}
			            				}
									}						
								}
			            		// The flag is cleared only after the fingerprint uploads. An
			            		// exception from getInsertPayload still leaves it false, because
			            		// this target was reachable.
			            		_allWhithoutCommunication = false;
			            		Log.LOGGER.debug("CREATING COMMAND");
			            		Command cmd = new Command();
			                	cmd.setCommandType(ControllerConstants.INSERT_USER);
			                	cmd.setDestination(d.getController().getNumberController().intValue());
			                	cmd.setPayload(getInsertPayload(user, d.getController(), uc));
			                	ResponseHandler responseHandler = new ResponseHandler(d, BundleUtil.getMsg("ipass.controller.command.adduser"), this);
			                	if (super.invokeCommand(d, cmd, pkg, responseHandler)) {
			                		Log.LOGGER.debug("invokeCommand true.");
			                		_responserInterfaces.add(responseHandler);
			                	}
			            	} catch(CommandPayloadException cmdPErro){
			            		// A payload that cannot be built still registers a handler and
			            		// reports it as failed. This way the controller is counted as an
			            		// error, and the command is not left unaccounted for.
			            		Log.LOGGER.error("Exception: " + cmdPErro.getMessage(), cmdPErro);
			            		ResponseHandler responseHandler = new ResponseHandler(d, BundleUtil.getMsg("ipass.controller.command.adduser"), this);
			            		_responserInterfaces.add(responseHandler);
			            		responseHandler.reportError();
			                }
						} else {
							// With no active dispatcher, the controller record is fetched by its
							// ID so the notice can still name it.
							if (d == null) {
								_controllersWithoutCommunication.add(SocketContainer.getInstance().getControllerByID(uc.getPk().getControllerId().intValue()));
							} else {
								_controllersWithoutCommunication.add(d.getController());						
							}
						}
					}
					// The notice goes out only when the user has at least one controller link and
					// not one of them was reachable. A user with no links produces no notice.
					if (_allWhithoutCommunication && user.getUsersControllers().size() > 0) {
						Package notify = new Package();
						notify.setKeyMsg("controller.without.communication");
						notify.setObject(_controllersWithoutCommunication.clone());
						notify.setId(PackageUtils.getId());
						notify.setType(TypeResponseEnum.ERROR);
						// Code 31 is also the command code of the summary built in removeHandler,
						// so the caller sees both through the same response channel.
						notify.setCommand(31);
						try {
							// The notice is held back for one second after the echo sent above. An
							// interrupt is logged, and the notice is sent anyway.
							Thread.sleep(1000);
						} catch (InterruptedException ie) {
							Log.LOGGER.error("Exception: " + ie.getMessage(), ie);
						}
						responser.processResponse(notify);
					}
				}
				break;
			case 2: // RECUPERAR USUARIO PELO NUMERO
				_allWhithoutCommunication = true;
				Log.LOGGER.debug("USER RETRIEVE COMMAND: " + user.getName());
				for (UsersController uc : user.getUsersControllers()) {
					DispatcherStatus d = SocketContainer.getInstance().getActiveDispatcherByController(uc.getPk().getControllerId().intValue());
					if (d != null && SessionContainer.getInstance().validateDestination(responser, uc.getPk().getControllerId().intValue())) {
						_allWhithoutCommunication = false;
						Command cmd = new Command();
				        cmd.setCommandType(ControllerConstants.RETRIEVE_USER);
				        cmd.setDestination(d.getController().getNumberController().intValue());
				        // Asks the controller for one record, starting at the user's number
				        // truncated to 16 bits.
				        cmd.setPayload(getRetrievePayload(user.getUserNumber().shortValue(), 1));
				        ResponseHandler responseHandler = new ResponseHandler(d, BundleUtil.getMsg("ipass.controller.command.retrieveuser"), this);
				        if (super.invokeCommand(d, cmd, pkg, responseHandler)) {
				        	_responserInterfaces.add(responseHandler);
				        }
					} else {
						if (d == null) {
							_controllersWithoutCommunication.add(SocketContainer.getInstance().getControllerByID(uc.getPk().getControllerId().intValue()));
						} else {
							_controllersWithoutCommunication.add(d.getController());						
						}
					}
				}
				if (_allWhithoutCommunication && user.getUsersControllers().size() > 0) {
					Package notify = new Package();
					notify.setKeyMsg("controller.without.communication");
					notify.setObject(_controllersWithoutCommunication.clone());
					notify.setId(PackageUtils.getId());
					notify.setType(TypeResponseEnum.ERROR);
					notify.setCommand(31);
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ie) {
						Log.LOGGER.error("Exception: " + ie.getMessage(), ie);
					}
					responser.processResponse(notify);
				}
				break;
			case 18: // REMOVER USUARIO PELO NUMERO
				_allWhithoutCommunication = true;
				Log.LOGGER.debug("USER REMOVE COMMAND: " + user.getName());
				// Unlike the other cases, a null or empty link list is tolerated here, and nothing
				// at all is sent.
				if (user.getUsersControllers() != null && user.getUsersControllers().size() > 0) {
					for (UsersController uc : user.getUsersControllers()) {
						DispatcherStatus d = SocketContainer.getInstance().getActiveDispatcherByController(uc.getPk().getControllerId().intValue());
						if (d != null && SessionContainer.getInstance().validateDestination(responser, uc.getPk().getControllerId().intValue())) {
							_allWhithoutCommunication = false;
							Command cmd = new Command();
					        cmd.setCommandType(ControllerConstants.REMOVE_USER);
					        cmd.setDestination(d.getController().getNumberController().intValue());
					        // The number comes from the link's primary key, not from the User
					        // object.
					        cmd.setPayload(getRemovePayload(uc));
					        ResponseHandler responseHandler = new ResponseHandler(d, BundleUtil.getMsg("ipass.controller.command.removeuser"), this);
					        if (super.invokeCommand(d, cmd, pkg, responseHandler)) {
					        	_responserInterfaces.add(responseHandler);
					        }
						} else {
							if (d == null) {
								_controllersWithoutCommunication.add(SocketContainer.getInstance().getControllerByID(uc.getPk().getControllerId().intValue()));
							} else {
								_controllersWithoutCommunication.add(d.getController());						
							}
						}
					}
					if (_allWhithoutCommunication && user.getUsersControllers().size() > 0) {
						Package notify = new Package();
						notify.setKeyMsg("controller.without.communication");
						notify.setObject(_controllersWithoutCommunication.clone());
						notify.setId(PackageUtils.getId());
						notify.setType(TypeResponseEnum.ERROR);
						notify.setCommand(31);
						try {
							Thread.sleep(1000);
						} catch (InterruptedException ie) {
							Log.LOGGER.error("Exception: " + ie.getMessage(), ie);
						}
						responser.processResponse(notify);
					}
				}
				break;
			case 4: // ATUALIZAR USUARIO
				_allWhithoutCommunication = true;
				Log.LOGGER.debug("USER UPDATE COMMAND: " + user.getName());
			
		        //REMOVER DAS CONTROLADORAS BIOMETRICAS
		        for (DispatcherStatus d: SocketContainer.getInstance().getAllDispatchers()) {
		        	if (d != null && SessionContainer.getInstance().validateDestination(responser, d.getController().getControllerId().intValue())) {
			            // *** Controllers Biometricas ***
		        		if (d.getController().getModel().intValue() == ControllerModelEnum.BIOMETRIC.getValue().intValue()
			            	&& ((byte) ((user.getCanInsert() >> 6) & 0x01) >= 1 || (byte) (user.getCanInsert() & 0x01) >= 1)) {
			            	_allWhithoutCommunication = false;
			                //EXCLUI USUARIO NA BIOMETRICA
			                Command cmd = new Command();
			                cmd.setCommandType(ControllerConstants.REMOVE_USER);
			                cmd.setDestination(d.getController().getNumberController().intValue());
			                // When the user number has changed, the old number is removed so that
			                // no stale record stays on the controller.
			                if (user.getOldUserNumber() != null && user.getOldUserNumber().intValue() != user.getUserNumber().intValue()) {
			                	cmd.setPayload(getRemovePayload(user, true));
			                } else {
			                	cmd.setPayload(getRemovePayload(user, false));
			                }
			                Log.LOGGER.debug("USER UPDATE COMMAND: removing: " + user.getUserNumber() + " - " + user.getName() + " controller " + d.getController().getNumberController().intValue());
			                ResponseHandler responseHandler = new ResponseHandler(d, BundleUtil.getMsg("ipass.controller.command.removeuser"), this);
			                if (super.invokeCommand(d, cmd, pkg, responseHandler)) {
			                	_responserInterfaces.add(responseHandler);
			                }
			            }
		        	} else {
		        		// A dispatcher that fails the session check is recorded as without
		        		// communication, even when the user has no link to it.
		        		_controllersWithoutCommunication.add(d.getController());
		        	}
		        }
		        
		        //REMOVER DAS CONTROLADORAS ANTIGAS NAO BIOMETRICAS
		        if (user.getOldUsersControllers() != null) {
		            for (UsersController uc : user.getOldUsersControllers()) {
		                DispatcherStatus d = SocketContainer.getInstance().getActiveDispatcherByController(uc.getPk().getControllerId().intValue());
			        	if (d != null && SessionContainer.getInstance().validateDestination(responser, uc.getPk().getControllerId().intValue())) {
				            if (d.getController().getModel().intValue() != ControllerModelEnum.BIOMETRIC.getValue().intValue()) {
				            	_allWhithoutCommunication = false;
				                Command cmd = new Command();
				                cmd.setCommandType(ControllerConstants.REMOVE_USER);
				                cmd.setDestination(d.getController().getNumberController().intValue());
				                cmd.setPayload(getRemovePayload(uc));
				                ResponseHandler responseHandler = new ResponseHandler(d, BundleUtil.getMsg("ipass.controller.command.removeuser"), this);
				                if (super.invokeCommand(d, cmd, pkg, responseHandler)) {
				                	_responserInterfaces.add(responseHandler);
				                }
				            }
			        	} else {
			        		if (d == null) {
								_controllersWithoutCommunication.add(SocketContainer.getInstance().getControllerByID(uc.getPk().getControllerId().intValue()));
							} else {
								_controllersWithoutCommunication.add(d.getController());						
							}
			        	}
		            }
		        }
		        //INSERE DE NOVO
		        for (UsersController uc : user.getUsersControllers()) {
		        	DispatcherStatus d = SocketContainer.getInstance().getActiveDispatcherByController(uc.getPk().getControllerId().intValue());
		           	if (d != null && SessionContainer.getInstance().validateDestination(responser, uc.getPk().getControllerId().intValue())) {
		           		// Here the flag is cleared before the payload is built, so a payload
		           		// failure still counts as reachable.
		           		_allWhithoutCommunication = false;
		           		try {
		           			if (d.getController().getModel().intValue() == ControllerModelEnum.BIOMETRIC.getValue().intValue()
			                    && ((byte) ((user.getCanInsert() >> 6) & 0x01) >= 1 || (byte) (user.getCanInsert() & 0x01) >= 1)) {
		           				for (Fingerprint fingerprint : user.getFingerPrints()) {
		           					
		           					if (!fingerprint.isRemove()) {
		           						Command cmd = new Command();
		           						cmd.setCommandType(ControllerConstants.UPLOAD_FP);
		           						cmd.setDestination(d.getController().getNumberController().intValue());
		           						cmd.setPayload(getUploadFP(user, d.getController(), fingerprint));
		           						ResponseHandler responseHandler = new ResponseHandler(d, BundleUtil.getMsg("ipass.controller.command.addfingerprint"), this);
		           						if (super.invokeCommand(d, cmd, pkg, responseHandler)) {
		           							_responserInterfaces.add(responseHandler);
		           						}
		           					}
								}
		           			}
		           			Command cmd = new Command();
		           			cmd.setCommandType(ControllerConstants.INSERT_USER);
		           			Log.LOGGER.debug("USER UPDATE COMMAND: inserting " + user.getName() + " controller " + d.getController().getNumberController().intValue());
		           			cmd.setDestination(d.getController().getNumberController().intValue());
		           			cmd.setPayload(getInsertPayload(user, d.getController(), uc));
		           			ResponseHandler responseHandler = new ResponseHandler(d, BundleUtil.getMsg("ipass.controller.command.updateuser"), this);
		           			if (super.invokeCommand(d, cmd, pkg, responseHandler)) {
		           				_responserInterfaces.add(responseHandler);
		           			}
		           			
		           		} catch(CommandPayloadException cmdPErro){
		           			Log.LOGGER.error("Exception: " + cmdPErro.getMessage(), cmdPErro);
		           			ResponseHandler responseHandler = new ResponseHandler(d, BundleUtil.getMsg("ipass.controller.command.updateuser"), this);
		           			_responserInterfaces.add(responseHandler);
		           			responseHandler.reportError();
		           		}
		            } else {
						if (d == null) {
							_controllersWithoutCommunication.add(SocketContainer.getInstance().getControllerByID(uc.getPk().getControllerId().intValue()));
						} else {
							_controllersWithoutCommunication.add(d.getController());						
						}
					}
		        }
		        if (_allWhithoutCommunication && user.getUsersControllers().size() > 0) {
		        	Package notify = new Package();
					notify.setKeyMsg("controller.without.communication");
					// Phases one and three can both record the same controller, so the list passes
					// through a HashSet to drop duplicates. The order of the resulting list is not
					// defined.
					List<Controller> tempControllers = new ArrayList<Controller>(new HashSet<Controller>(_controllersWithoutCommunication));
					notify.setObject(tempControllers);
					notify.setId(PackageUtils.getId());
					notify.setType(TypeResponseEnum.ERROR);
					notify.setCommand(31);
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ie) {
						Log.LOGGER.error("Exception: " + ie.getMessage(), ie);
					}
					responser.processResponse(notify);
		        }
				break;
		}
	}
	
	
	/**
	 * Builds a three-byte payload: bytes 0 and 1 hold the user number as 16 bits, and byte 2 holds
	 * the low byte of the fingerprint address.
	 */
	public byte[] getRemoveFP(User user, Fingerprint fingerprint) {
		byte[] payload = new byte[3];
		mountUserNumber(user.getUserNumber(), payload);
		payload[2] = (byte) fingerprint.getAddress().intValue();
		return payload;
	}
	
	/**
	 * Builds a fixed 501-byte payload: the user number in bytes 0 and 1, the fingerprint address
	 * in byte 2, and the template from byte 3. The template must fit in 498 bytes, and any bytes
	 * left after a shorter template stay zero.
	 */
	public byte[] getUploadFP(User user, Controller controller, Fingerprint fingerprint) {
		byte[] payload = new byte[501];
		mountUserNumber(user.getUserNumber(), payload);
		payload[2] = (byte) fingerprint.getAddress().intValue();
		byte[] template = fingerprint.getTemplate();
		
		int n = 3;
		// The template is copied byte by byte from index 3. A template of 498 bytes fills the
		// array exactly, up to index 500.
		for(int i = 0; i < template.length; i++) {
			payload[n] = template[i];
			n++;
		}
		return payload;
	}
	
	/**
	 * Sends a single INSERT_USER to one linked controller, using its own status message. A target
	 * that is unreachable or invalid for the session is skipped silently, with no
	 * without-communication entry and no notice.
	 */
	public void processUpdateCommand(Package pkg, User user, UsersController uc, ResponserInterface responser){
		
		Log.LOGGER.debug("INSERT USER BY HIERARCHY COMMAND: " + user.getName());
		this._responserInterface = responser;
		
		DispatcherStatus d = SocketContainer.getInstance().getActiveDispatcherByController(uc.getPk().getControllerId().intValue());
        if (d != null && SessionContainer.getInstance().validateDestination(responser, uc.getPk().getControllerId().intValue())) {
            
        	try{
        		Command cmd = new Command();
            	cmd.setCommandType(ControllerConstants.INSERT_USER);
            	cmd.setDestination(d.getController().getNumberController().intValue());
            	cmd.setPayload(getInsertPayload(user, d.getController(), uc));
            	ResponseHandler responseHandler = new ResponseHandler(d, BundleUtil.getMsg("ipass.controller.command.updateuser.hierarchy"), this);
            	if (super.invokeCommand(d, cmd, pkg, responseHandler)) {
            		_responserInterfaces.add(responseHandler);
            	}
            	
        	} catch(CommandPayloadException cmdPErro){
        		Log.LOGGER.error("Exception: " + cmdPErro.getMessage(), cmdPErro);
        		ResponseHandler responseHandler = new ResponseHandler(d, BundleUtil.getMsg("ipass.controller.command.updateuser.hierarchy"), this);
        		_responserInterfaces.add(responseHandler);
        		responseHandler.reportError();
            }
        }
	}
	
	/**
	 * Sends a single REMOVE_USER for the user's current number to one linked controller. An
	 * unreachable or invalid target is skipped without any entry or notice.
	 */
	public void processRemoveCommand(Package pkg, User user, UsersController uc, ResponserInterface responser) {
		Log.LOGGER.debug("REMOVE USER BY HIERARCHY COMMAND: " + user.getName());
		this._responserInterface = responser;
		DispatcherStatus d = SocketContainer.getInstance().getActiveDispatcherByController(uc.getPk().getControllerId().intValue());
        if (d != null && SessionContainer.getInstance().validateDestination(responser, uc.getPk().getControllerId().intValue())) {
            Command cmd = new Command();
            cmd.setCommandType(ControllerConstants.REMOVE_USER);
            cmd.setDestination(d.getController().getNumberController().intValue());
            cmd.setPayload(getRemovePayload(user, false));
            ResponseHandler responseHandler = new ResponseHandler(d, BundleUtil.getMsg("ipass.controller.command.removeuser.hierarchy"), this);
            if (super.invokeCommand(d, cmd, pkg, responseHandler)) {
            	_responserInterfaces.add(responseHandler);
            }
        }
	}
	
	/**
	 * Builds the 33-byte INSERT_USER payload. Bytes 0 and 1 hold the user number, 6 to 9 the tag
	 * or control serial, 10 and 11 the PIN, 12 the timezone code and 13 the access mode. Byte 14
	 * holds passback, 15 to 22 the door bytes and 23 to 32 the fingerprint slots; bytes 2 to 5 are
	 * never written. The method returns null when no user number and access mode can be found.
	 */
	public byte[] getInsertPayload(final User user, final Controller controller, final UsersController uc)throws CommandPayloadException{
		
	    byte[] payload = new byte[33];
	    
	    Number userNumber = null;
	    Number accessMode = null;
	    String type = null;
	    Card card = null;
	    Control control = null;
	    
	    // The number and access mode come from the linked card if one is set, else from the linked
	    // control, else from the user's own fingerprint mode when fingerprints exist. If a card ID
	    // is set but the card is not found, the control and fingerprint branches are not tried.
	    if (uc.getCardId() != null && !uc.getCardId().equals("")) { //Controller com card
	    	card = getCardById(uc.getCardId().intValue());
	    	if (card != null) {
	        	userNumber = card.getUserNumber();
	        	accessMode = card.getAccessMode().intValue();
	        	type = BundleUtil.getString(ControllerModelEnum.MIFARE.getLabel());
	        }
		} else if (uc.getControlId() != null && !uc.getControlId().equals("")) { //Controller com control
			control = getControlById(uc.getControlId().intValue());
			if (control != null) {
				userNumber = control.getUserNumber();
	        	accessMode = control.getAccessMode().intValue();
	        	type = BundleUtil.getString(ControllerModelEnum.VEHICLE.getLabel());
			}
	    } else if (user.getFingerPrints().size() > 0) { //Controller com biometrica
	    	userNumber = user.getUserNumber();
	    	accessMode = user.getAccessModeFP().intValue();
	    	type = BundleUtil.getString(ControllerModelEnum.BIOMETRIC.getLabel());
	    }
	    
	    // This fallback applies only when no source above gave a number. The access mode is then
	    // chosen by the controller's model label, and a model matching none of the three labels
	    // leaves the mode null, which makes the whole payload null.
	    if (userNumber == null && user.getUserNumber() != null) {
			userNumber = user.getUserNumber().intValue();
			type = BundleUtil.getString(ControllerModelEnum.fromValue(controller.getModel().intValue()).getLabel());
			if (type != null) {
				if (type.equals(BundleUtil.getString(ControllerModelEnum.MIFARE.getLabel())) && user.getAccessModeMifare() != null) {
		        	accessMode = user.getAccessModeMifare().intValue();
		        } else if (type.equals(BundleUtil.getString(ControllerModelEnum.VEHICLE.getLabel())) && user.getAccessModeRFID() != null) {
		        	accessMode = user.getAccessModeRFID().intValue();
		        } else if (type.equals(BundleUtil.getString(ControllerModelEnum.BIOMETRIC.getLabel())) && user.getAccessModeFP() != null) {
		        	accessMode = user.getAccessModeFP().intValue();
		        }
			}
		}
	    
	    if (userNumber != null && accessMode != null) 
	    {
	    	mountUserNumber(userNumber, payload);
	        //*********TAG CONTROL***********
	        mountTagSerial(card, control, controller, payload);
	        // The type is recomputed from the controller model, so the payload layout follows the
	        // target hardware even when the number came from a card or control.
	        type = BundleUtil.getString(ControllerModelEnum.fromValue(controller.getModel().intValue()).getLabel());
	        if (type != null && !type.equals(BundleUtil.getString(ControllerModelEnum.VEHICLE.getLabel()))) {
	        	//*********USER PIN**************
		        mountUserPin(user, payload);
		        //*********PASSBACK**************
		        mountPassback(user, payload);
	        }
	        //*********TIMEZONE**************
	        mountTimeZone(user, uc, payload);
	        //*********DOOR**************
	        mountUserActiveDoors(user, uc, payload);
	        // Fingerprint slots are written after the door bytes. Any door bytes beyond the
	        // eighth, which would reach index 23, are overwritten here.
	        mountFP(user, controller, payload);
	        // The firmware string must be a decimal integer; otherwise parseInt throws
	        // NumberFormatException, which is not wrapped in CommandPayloadException.
	        int firmwareVersion = Integer.parseInt(controller.getVersionFirmware());
	        if (type != null) {
	        	if (type.equals(BundleUtil.getString(ControllerModelEnum.MIFARE.getLabel()))) {
	        		// Older firmware receives a translated access-mode byte from a fixed table,
	        		// and newer firmware receives the mode value as-is. The cut-offs are 9 for
	        		// MIFARE, 14 for biometric and 12 for vehicle. A model label outside these
	        		// three leaves byte 13 at zero.
	        		if (firmwareVersion <= 9) {
	        			mountAccessModeCardMifare(accessMode.intValue(), payload);
	        		} else {
	        			mountAccessMode(accessMode.intValue(), payload);
	        		}
	        	} else if (type.equals(BundleUtil.getString(ControllerModelEnum.BIOMETRIC.getLabel()))) {
	        		if (firmwareVersion <= 14) {
	        			mountAccessModeFingerPrint(accessMode.intValue(), payload);
	        		} else {
	        			mountAccessMode(accessMode.intValue(), payload);
	        		}
	            } else if (type.equals(BundleUtil.getString(ControllerModelEnum.VEHICLE.getLabel()))) {
	            	if (firmwareVersion <= 12) {
	            		mountAccessModeControl(accessMode.intValue(), payload);    
	        		} else {
	        			mountAccessMode(accessMode.intValue(), payload);
	        		}
	            }
	        }
		} else {
			payload = null;
		}
	    return payload;
	}
	
	/**
	 * Writes the low eight bits of the mode. For example, 0x1F3 is stored as 0xF3.
	 */
	private void mountAccessMode (final int accessMode, byte[] payload) {
		Log.LOGGER.debug("User Access Mode: " + accessMode);
		payload[13] = (byte)accessMode;
	}
	
	/**
	 * Vehicle controllers take the control's serial, and RFID or MIFARE controllers take the
	 * card's tag; both land in bytes 6 to 9. Any failure, such as a string that is not hex,
	 * becomes a CommandPayloadException carrying a bundle message.
	 */
	private void mountTagSerial(final Card card, final Control control, final Controller controller, byte[] payload) throws CommandPayloadException {
		try {
			if (controller.getModel().intValue() == ControllerModelEnum.VEHICLE.getValue().intValue()) {
	            if (control != null && control.getSerial() != null) {
	            	mountSerialControl(payload, control.getSerial());
	            }
	        } else {
	        	if ((controller.getModel().intValue() == ControllerModelEnum.RFID.getValue().intValue()
	        			|| controller.getModel().intValue() == ControllerModelEnum.MIFARE.getValue().intValue()) && card != null && card.getTagId() != null) {
	        		mountTagControl(payload, card.getTagId());
	        	}
	        }
		} catch (Exception ex) {
			throw new CommandPayloadException(BundleUtil.getMsg("ipass.controller.command.tagserial.error"));
		}
	}
	
	/**
	 * The serial is parsed as a hex int, so "1A2B" gives 6699. A value above 7FFFFFFF, such as
	 * "FFFFFFFF", throws, and mountTagSerial wraps that exception.
	 */
	private void mountSerialControl(byte[] payload, final String serial) {
		final int intValue = Integer.parseInt(serial, 16);
        final byte[] serialControl = intToByteArray(intValue);
        payload[6] = serialControl[0];
        payload[7] = serialControl[1];
        payload[8] = serialControl[2];
        payload[9] = serialControl[3];
	}
	
	/**
	 * shortValue keeps only the low 16 bits. For example, 70000 becomes 70000 - 65536 = 4464
	 * before the conversion to two bytes.
	 */
	private void mountUserNumber(final Number userNumber, byte[] payload) {
		final byte[] userNumberBytes = shortToByteArray(userNumber.shortValue());
        payload[0] = userNumberBytes[0];
        payload[1] = userNumberBytes[1];
	}
	
	/**
	 * The tag is parsed as a hex long, and the last four of the eight bytes from longToByteArray
	 * fill bytes 6 to 9.
	 */
	private void mountTagControl(byte[] payload, final String sTagControl) {
        final long longValue = Long.parseLong(sTagControl, 16);
        final byte[] tagControl = longToByteArray(longValue);
        payload[6] = tagControl[4];
        payload[7] = tagControl[5];
        payload[8] = tagControl[6];
        payload[9] = tagControl[7];
	}
	
	/**
	 * A null password produces a PIN of 0. Otherwise the transformed password is truncated to 16
	 * bits.
	 */
	private void mountUserPin(final User user, byte[] payload) {
		short pinValue = 0;
        if (user.getPassword() != null) {
            pinValue = CriptoPwdUtil.XORNumber(user.getPassword().intValue()).shortValue();
        }
        final byte[] pin = shortToByteArray(pinValue);
        payload[10] = pin[0];
        payload[11] = pin[1];
	}
	
	/**
	 * Only the low byte of the timezone code is sent. The timezone is looked up by the link's
	 * timezone ID for every insert.
	 */
	private void mountTimeZone(final User user, final UsersController uc, byte[] payload) {
		final Timezone mainTimeZone = getTimeZoneById(uc.getTimezoneId().longValue());
        Log.LOGGER.debug("-- User TimeZone: " + mainTimeZone.getCode());
        payload[12] = mainTimeZone.getCode().byteValue();
	}
	
	/**
	 * A legacy vehicle mode has two outcomes: 0x01 when flag 0 is clear and flag 7 is set, and
	 * 0x81 in every other combination.
	 */
	private void mountAccessModeControl(final int option, byte[] payload) {
		Log.LOGGER.debug("User Access Mode: " + option);
		final boolean[] accessMode = ByteUtil.intToBoolArray(option, 8);
        if (!accessMode[0]) {
            if (accessMode[7]) {
            	payload[13] = 0x01;
            } else {
            	payload[13] = (byte)0x81;
            }
        } else {
            if (accessMode[7]) {
            	payload[13] = (byte)0x81;
            } else {
            	payload[13] = (byte)0x81;
            }
        }
	}
	
	/**
	 * A legacy fingerprint mode is decided by flags 0, 5 and 6. With flag 0 clear, (5,6) set/set
	 * gives 0x08, set/clear gives 0x02, clear/set gives 0x01 and clear/clear gives 0x88. With flag
	 * 0 set, the same four give 0x88, 0x82, 0x81 and 0x88.
	 */
	private void mountAccessModeFingerPrint(final int option, byte[] payload) {
		Log.LOGGER.debug("User Access Mode: " + option);
		final boolean[] accessMode = ByteUtil.intToBoolArray(option, 8);
        if (!accessMode[0]) {
            if (accessMode[5]) {
                if (accessMode[6]) {
                	payload[13] = (byte)0x08;
                } else {
                	payload[13] = 0x02;
                }
            } else {
                if (accessMode[6]) {
                	payload[13] = 0x01;
                } else {
                	payload[13] = (byte)0x88;
                }
            }
        } else {
            if (accessMode[5]) {
                if (accessMode[6]) {
                	payload[13] = (byte)0x88;
                } else {
                	payload[13] = (byte)0x82;
                }
            } else if (accessMode[6]) {
            	payload[13] = (byte)0x81;
            } else {
            	payload[13] = (byte)0x88;
            }
        }
	}
	
	/**
	 * A legacy MIFARE mode is decided by flags 0, 3, 4 and 6, and flag 3 wins over flag 4. For
	 * example, with flag 0 clear, flag 3 set and flag 6 clear, the byte is 0x14. With flag 0 set
	 * and only flag 6 set, the byte is 0x81.
	 */
	private void mountAccessModeCardMifare(final int option, byte[] payload) {
		Log.LOGGER.debug("User Access Mode: " + option);
		final boolean[] accessMode = ByteUtil.intToBoolArray(option, 8);
        if (!accessMode[0]) {
            if (accessMode[3]) {
                if (accessMode[6]) {
                	payload[13] = (byte)0x18;
                } else {
                	payload[13] = (byte)0x14;
                }
            } else if (accessMode[4]) {
                if (accessMode[6]) {
                	payload[13] = (byte)0x18;
                } else {
                	payload[13] = (byte)0x12;
                }
            } else if (accessMode[6]) {
            	payload[13] = 0x01;
            } else {
            	payload[13] = (byte)0x98;
            }
        } else {
        	if (accessMode[3]) {
                if (accessMode[6]) {
                	payload[13] = (byte)0x98;
                } else {
                	payload[13] = (byte)0x94;
                }	
            } else if (accessMode[4]) {
            	if (accessMode[6]) {
            		payload[13] = (byte)0x98;
            	} else {
            		payload[13] = (byte)0x92;
            	}
            } else if (accessMode[6]) {
            	payload[13] = (byte)0x81;
            } else {
            	payload[13] = (byte)0x98;
            }
		}
	}
	
	/**
	 * The encoding is inverted: passback true writes 0x00 and false writes 0x04.
	 */
	private void mountPassback(final User user, byte[] payload) {
		payload[14] = (byte)(user.getPassback() ? 0x00 : 0x04);
	}
	
	/**
	 * A link with no door bytes sends eight zero bytes. Eight door bytes fill indexes 15 to 22.
	 */
	private void mountUserActiveDoors(final User user, final UsersController uc, byte[] payload) {
		byte[] doors = uc.getAccessDoor();
		if (doors == null) {
			doors = new byte[8];
		}
        int index = 15;
        // each door byte is written with its bit order reversed
        for (byte accessDoor : doors) {
        	int result = 0;
            // For example, 0x01 becomes 0x80 and 0x06 becomes 0x60. The first test needs no byte
            // cast, because the int mask 0x80 already keeps only that bit.
            result += (accessDoor & 0x80) >= 1 ? 1 : 0;
            result += (byte) (accessDoor & 0x40) >= 1 ? 2 : 0;
            result += (byte) (accessDoor & 0x20) >= 1 ? 4 : 0;
            result += (byte) (accessDoor & 0x10) >= 1 ? 8 : 0;
            result += (byte) (accessDoor & 0x08) >= 1 ? 16 : 0;
            result += (byte) (accessDoor & 0x04) >= 1 ? 32 : 0;
            result += (byte) (accessDoor & 0x02) >= 1 ? 64 : 0;
            result += (byte) (accessDoor & 0x01) >= 1 ? 128 : 0;
            payload[index] = (byte) result;
            index++;
        }
	}
	
	/**
	 * All ten slots start at 1. Each fingerprint not marked for removal then sets its slot to 2
	 * when it is a panic print and to 0 otherwise, and removed prints keep the 1.
	 */
	private void mountFP(User user, Controller controller, byte[] payload) {
		final List<Fingerprint> fingerprints = user.getFingerPrints();
		payload[23] = 1;
		payload[24] = 1;
		payload[25] = 1;
		payload[26] = 1;
		payload[27] = 1;
		payload[28] = 1;
		payload[29] = 1;
		payload[30] = 1;
		payload[31] = 1;
		payload[32] = 1;
		for (Fingerprint fp : fingerprints) {
			if (!fp.isRemove()) {
				if (fp.getPanic() != null && fp.getPanic()) {
					// Address n maps to index 22 + n, so addresses 1 to 10 land in slots 23 to 32.
					payload[22 + fp.getAddress().intValue()] = 2;
				} else {
					payload[22 + fp.getAddress().intValue()] = 0;
				}					
			}
		}
	}
	
	/**
	 * Looks the card up through searchObject using a probe holding only the ID, and returns the
	 * first match. An empty result list throws IndexOutOfBoundsException from get(0), and the
	 * control and timezone lookups below behave the same way.
	 */
	private Card getCardById(int cardId) {
		Card card = new Card();
		card.setCardId(cardId);
		Package pkg = (Package) searchObject(card);
		List<Card> cards = (List<Card>) pkg.getObject();
		return cards.get(0);
	}
	
	private Control getControlById(int controlId) {
		Control control = new Control();
		control.setControlId(controlId);
		Package pkg = (Package) searchObject(control);
		List<Control> controls = (List<Control>) pkg.getObject();
		return controls.get(0);
	}
	
	private Timezone getTimeZoneById(long timezoneId) {
		Timezone tz = new Timezone();
		tz.setTimezoneId(timezoneId);
		Package pkg = (Package) searchObject(tz);
		List<Timezone> timezones = (List<Timezone>) pkg.getObject();
		return timezones.get(0);
	}
	
	/**
	 * Builds a four-byte payload with the two user-number bytes written twice, in 0 and 1 and
	 * again in 2 and 3. When isOld is true, getOldUserNumber must be non-null.
	 */
	public byte[] getRemovePayload(final User user, boolean isOld) {
        byte[] payload = new byte[4];
        byte[] userNumberBytes = shortToByteArray(isOld ? user .getOldUserNumber().shortValue() : user .getUserNumber().shortValue());
        payload[0] = userNumberBytes[0];
        payload[1] = userNumberBytes[1];
        payload[2] = userNumberBytes[0];
        payload[3] = userNumberBytes[1];
        return payload;
	}
	
	/**
	 * Same layout as the User overload, but the number comes from the link's primary key.
	 */
	public byte[] getRemovePayload(final UsersController uc) {
        byte[] payload = new byte[4];
        byte[] userNumberBytes = shortToByteArray(uc.getPk().getUserNumber().shortValue());
        payload[0] = userNumberBytes[0];
        payload[1] = userNumberBytes[1];
        payload[2] = userNumberBytes[0];
        payload[3] = userNumberBytes[1];
        return payload;
	}
	
	/**
	 * Builds a payload of the user number in bytes 0 and 1 and the quantity's low byte in byte 2.
	 * For example, a quantity of 1 gives 0x01.
	 */
	public byte[] getRetrievePayload(short userNumber, int quantity) {
        byte[] payload = new byte[3];
        byte[] userNumberBytes = shortToByteArray(userNumber);
        payload[0] = userNumberBytes[0];
        payload[1] = userNumberBytes[1];
        payload[2] = (byte) quantity;
        return payload;
    }
	
	/**
	 * Runs for each finished handler. While other handlers are still pending, a failing controller
	 * is only recorded. When the last handler is removed, one code-31 summary goes to the stored
	 * responser and the per-command state is reset.
	 */
	@Override
	public void removeHandler(final ResponserInterface responseHandler, final boolean isError, final Controller controller) {
		_responserInterfaces.remove(responseHandler);
		if (_responserInterfaces.size() == 0) {
			Package notify = new Package();
			notify.setKeyMsg("ipass.msg.user");
			// Any error, whether from this handler or from earlier ones, turns the summary into an
			// error. The failed controllers are sent deduplicated through a HashSet.
			if (isError || _controllers.size() > 0) {
				notify.setType(TypeResponseEnum.ERROR);
				notify.setKeyMsg("ipass.msg.user.error");
				if (isError) {
					_controllers.add(controller);
				}
				List<Controller> tempControllers = new ArrayList<Controller>(new HashSet<Controller>(_controllers));
				notify.setObject(tempControllers);
			}
			// Unreachable controllers are merged into the summary list and also mark it as an
			// error. The message key stays "ipass.msg.user" unless a handler reported an error.
			if (_controllersWithoutCommunication.size() > 0) {
				notify.setType(TypeResponseEnum.ERROR);
				_controllers.addAll(_controllersWithoutCommunication);
				List<Controller> tempControllers = new ArrayList<Controller>(new HashSet<Controller>(_controllers));
				notify.setObject(tempControllers);
			}
			notify.setCommand(31);
			if (_responserInterface != null) {
				_responserInterface.processResponse(notify);
			}
			// Resetting here leaves the instance ready for the next command. The handler list is
			// already empty at this point.
			_controllers.clear();
			_controllersWithoutCommunication.clear();
			_allWhithoutCommunication = true;
		} else {
			// Errors from handlers that finish before the last one are kept until the final
			// summary is built.
			if (isError) {
				this._controllers.add(controller);
			}
		}
	}

}
