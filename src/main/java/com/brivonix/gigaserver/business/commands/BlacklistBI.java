/*
 * Pushes blacklist changes to access controllers. processCommand echoes the request to the client,
 * then calls synchronizeUser for each changed, non-visitor user. synchronizeUser removes a
 * blacklisted user from every reachable controller it is linked to, or inserts an allowed one
 * again after first uploading its fingerprints on biometric controllers. Each command sent
 * registers a ResponseHandler in the shared list, and removeHandler drops handlers as replies come
 * in. When the list empties, removeHandler sends the client one summary naming the failed and
 * unreachable controllers and resets the shared state. A user linked to controllers of which none
 * is reachable gets an immediate error notice.
 */
package com.brivonix.gigaserver.business.commands;

import com.brivonix.giga.dao.exception.DAOException;
import com.brivonix.giga.dao.impl.ControllerDAO;
import com.brivonix.giga.dao.impl.UserDAO;
import com.brivonix.giga.dao.impl.UsersControllerDAO;
import com.brivonix.giga.dao.impl.VisitDAO;
import com.brivonix.gigaserver.bean.UserBean;
import com.brivonix.gigaserver.business.ResponseHandler;
import com.brivonix.gigaserver.communication.SessionContainer;
import com.brivonix.gigaserver.communication.controllers.Command;
import com.brivonix.gigaserver.communication.controllers.DispatcherStatus;
import com.brivonix.gigaserver.communication.controllers.SocketContainer;
import com.brivonix.gigaserver.control.controllers.ControllerConstants;
import com.brivonix.gigaserver.exception.CommandPayloadException;
import com.brivonix.gigaserver.interfaces.ControllerCommandInterface;
import com.brivonix.gigaserver.interfaces.ResponserInterface;
import com.brivonix.gigautil.enumerator.BlacklistStatusEnum;
import com.brivonix.gigautil.enumerator.ControllerModelEnum;
import com.brivonix.gigautil.enumerator.TypeResponseEnum;
import com.brivonix.gigautil.packages.Package;
import com.brivonix.gigautil.packages.PackageUtils;
import com.brivonix.gigautil.util.BundleUtil;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.vo.Blacklist;
import com.brivonix.gigautil.vo.Controller;
import com.brivonix.gigautil.vo.Fingerprint;
import com.brivonix.gigautil.vo.User;
import com.brivonix.gigautil.vo.UsersController;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * <p>
 * Classe responsavel pela sincronização das listas de acesso
 * </p>
 */
public class BlacklistBI extends CommonBI implements ControllerCommandInterface {
	
	/** Resgatando dados da classe Package */
	private Package _package = null;	
	/**
	 * Stays true until a command is sent for the current user. synchronizeUser resets it for each
	 * user, and removeHandler resets it after each summary.
	 */
	private boolean _allWhithoutCommunication = true;
	
	public void processCommand(Package pkg, ResponserInterface responser) {
		_package = pkg;
		_responserInterface = responser;	
		
		// The request is echoed to the client before any work, so the client gets it even when no
		// dispatcher exists and the method returns early.
		_responserInterface.processResponse(_package);	
		
		if ( SocketContainer.getInstance().getAllDispatchers().isEmpty() )
		{
			return;
		}

		// The shared lists are emptied so that the summary built by removeHandler covers only this
		// run.
		_controllers.clear();
		_controllersWithoutCommunication.clear();
		_responserInterfaces.clear();	
		
		UserDAO userDao = new UserDAO();
		VisitDAO visitDAO = new VisitDAO();		
		UsersControllerDAO usersControllerDAO = new UsersControllerDAO();
		boolean isVisit = false;
		
		Blacklist b = (Blacklist) _package.getObject();
		User user = new User();
		for( Blacklist blacklist : b.getListAll() ) {
			// Entries whose status equals the NONE label are unchanged and are skipped.
			if ( !blacklist.getStatus().equals(BlacklistStatusEnum.NONE.getLabel()) ) {
				User userTemp = new User();
				userTemp.setUserId(blacklist.getUserId());
				try {
					// Only the first user returned for the id is used.
					user  = (User) userDao.list(userTemp).get(0);					
					UsersController usersController = new UsersController();
					usersController.getPk().setUserNumber(user.getUserNumber()); 
					@SuppressWarnings("unchecked")
					ArrayList<UsersController> usersControllers = (ArrayList<UsersController>) usersControllerDAO.list(usersController);							
					if( null != usersControllers ){
						user.setUsersControllers(usersControllers);
					}
					isVisit = visitDAO.isUserVisit( user );				
				} catch (DAOException e) {
					Log.LOGGER.debug("Exception : " + e.getMessage());
				}			
				
				//Verifica se esse objeto tem visitas, se não tiver
				//ele pode ser atualizado em todas as suas instancias
				if( !isVisit ) {	
					synchronizeUser( user );					
				} 
			}
		}
	}	
	
	private void synchronizeUser( User user ) {
		
		ControllerDAO controllerDAO = new ControllerDAO();
		UserBean userBean = new UserBean();
		UserBI userBI = new UserBI();
				
		// The user is reloaded through UserBean, whose package holds a list of users. Only the
		// first user in that list is synchronized; an empty list sends no commands and no notice.
		Package pkg = (Package) userBean.list(user);
		// Reset for each user, so the unreachable-controller notice below judges each user on its
		// own.
		_allWhithoutCommunication = true;
		ArrayList<UsersController> usersControllers = null;
		

		ArrayList<User> users = (ArrayList<User>) pkg.getObject();
		if (users.size() > 0) {
			user = users.get(0); 
			try {
				usersControllers = (ArrayList<UsersController>) user.getUsersControllers();
				for(UsersController uc: usersControllers){
					Controller controller = new Controller();
					controller.setControllerId(uc.getPk().getControllerId());
					// Each association is looked up by controller id, and every controller
					// returned is handled.
					ArrayList<Controller> controllers  = (ArrayList<Controller>) controllerDAO.list(controller);
					
					// A blacklisted user is removed from each controller; any other user is
					// inserted again.
					if (user.isBlacklist()) { 
						for(Controller c: controllers) {		
							DispatcherStatus dispatcher = SocketContainer.getInstance().getActiveDispatcherByController(c.getControllerId());
							if (dispatcher != null && SessionContainer.getInstance().validateDestination(this._responserInterface, c.getControllerId())) {
								_allWhithoutCommunication = false;
								Command cmd = new Command();
								cmd.setCommandType(ControllerConstants.REMOVE_USER);							
								cmd.setDestination(dispatcher.getController().getNumberController());
								// The user number sent is the one stored on this association, and
								// it overwrites the user's field for each controller in turn.
								user.setUserNumber(uc.getPk().getUserNumber());
								cmd.setPayload(userBI.getRemovePayload(user, false));
								ResponseHandler responseHandler = new ResponseHandler(dispatcher, BundleUtil.getMsg("ipass.controller.command.removeuser"), this);
								// The flag above is cleared before the send, so a send that
								// invokeCommand reports as failed still counts as communication,
								// though its handler is not registered.
								if(super.invokeCommand(dispatcher, cmd, new Package(), responseHandler)) {
									_responserInterfaces.add(responseHandler);
								}	
							} else {
								// Without a dispatcher, the controller is fetched from
								// SocketContainer by id; when the dispatcher exists but failed the
								// session check, it is taken from the dispatcher.
								if (dispatcher == null) {
									_controllersWithoutCommunication.add(SocketContainer.getInstance()
												.getControllerByID(uc.getPk().getControllerId()));
								} else {
									_controllersWithoutCommunication.add(dispatcher.getController());
								}
							} 					
						}
					} else {
						for(Controller c: controllers) {
							DispatcherStatus dispatcher = SocketContainer.getInstance().getActiveDispatcherByController(c.getControllerId());
							if (dispatcher != null && SessionContainer.getInstance().validateDestination(this._responserInterface, c.getControllerId())) {
								try {							
									// Only biometric models get fingerprint uploads: one command
									// per fingerprint not flagged for removal, each sent before
									// the INSERT_USER command for the same controller.
									if (dispatcher.getController().getModel().intValue() == ControllerModelEnum.BIOMETRIC.getValue().intValue()) {
										for(Fingerprint fingerprint: user.getFingerPrints()) {
											if ( fingerprint.isRemove() == false ) {
												Command cmd = new Command();
												cmd.setCommandType(ControllerConstants.UPLOAD_FP);							
												cmd.setDestination(dispatcher.getController().getNumberController());
												cmd.setPayload(getUploadFP(user, dispatcher.getController(), fingerprint));
												ResponseHandler responseHandler = new ResponseHandler(dispatcher, BundleUtil.getMsg("ipass.controller.command.addfingerprint"), this);
												// Fingerprint uploads carry the reloaded user
												// package rather than an empty one.
												if(super.invokeCommand(dispatcher, cmd, pkg, responseHandler)) {
													_responserInterfaces.add(responseHandler);
												}
											}
										}
									}
									_allWhithoutCommunication = false;
									Command cmd = new Command();
									cmd.setCommandType(ControllerConstants.INSERT_USER);							
									cmd.setDestination(dispatcher.getController().getNumberController());
									cmd.setPayload(userBI.getInsertPayload(user, c, uc));
									ResponseHandler responseHandler = new ResponseHandler(dispatcher, BundleUtil.getMsg("ipass.controller.command.adduser"), this);
									if(super.invokeCommand(dispatcher, cmd, new Package(), responseHandler)) {
										_responserInterfaces.add(responseHandler);
									}			
								} catch (CommandPayloadException e) {
									Log.LOGGER.error("Exception: "+e.getMessage(), e);
									// A payload failure is registered like a sent command and then
									// flagged through reportError instead of being sent.
									ResponseHandler  responseHandler = new ResponseHandler(dispatcher, BundleUtil.getMsg("ipass.controller.command.adduser"), this);
									_responserInterfaces.add(responseHandler);
									responseHandler.reportError();
								}			
							} else {
								if (dispatcher == null) {
									_controllersWithoutCommunication.add(SocketContainer.getInstance()
																		.getControllerByID(uc.getPk().getControllerId()));
								}
								else {
									_controllersWithoutCommunication.add(dispatcher.getController());
								}
							} 							
						}
					}
				}				
			} catch (DAOException e) {
				Log.LOGGER.error("Exception: "+e.getMessage(), e);
			}
		} 

		// The notice goes out only when the user has controller links and none of them received a
		// command. It carries a copy of the unreachable list, command code 31 and a fresh id, and
		// is sent after a one-second pause.
		if( _allWhithoutCommunication && ( usersControllers != null && usersControllers.size() > 0) ) {
			Package notify = new Package();
    		notify.setKeyMsg("controller.without.communication");
    		notify.setObject(_controllersWithoutCommunication.clone());
    		notify.setId(PackageUtils.getId());
    		notify.setType(TypeResponseEnum.ERROR);
    		notify.setCommand(31);
    		try {
    			Thread.sleep(1000L);
    		} catch (InterruptedException e) {
    			Log.LOGGER.error("Exception: "+e.getMessage(), e);
    		}
    		if (_responserInterface != null) {
    			_responserInterface.processResponse(notify);
    		}
		}
	}
		
	/**
	 * The payload is 501 bytes: two for the user number, one for the fingerprint address, and 498
	 * for the template starting at offset 3. A shorter template leaves trailing zeros, and one
	 * longer than 498 bytes makes the copy throw ArrayIndexOutOfBoundsException.
	 */
	public byte[] getUploadFP(User user, Controller controller, Fingerprint fingerprint) {
		byte[] payload = new byte[501];
		mountUserNumber(user.getUserNumber(), payload);
		// The cast keeps only the low 8 bits of the address; for example, 260 becomes 4.
		payload[2] = (byte) fingerprint.getAddress().intValue();
		int n = 3;
		byte[] template = fingerprint.getTemplate();
		for (int i = 0; i < template.length; i++) {
			payload[n] = template[i];
			n++;
		}
		return payload;
	}
	
	private void mountUserNumber(Number userNumber, byte[] payload) {
    	// shortValue keeps only the low 16 bits, so 70000, for example, becomes 4464. The two
    	// bytes are then stored in the order shortToByteArray returns them.
    	byte[] userNumberBytes = shortToByteArray(userNumber.shortValue());
    	payload[0] = userNumberBytes[0];
    	payload[1] = userNumberBytes[1];
    }	

	/**
	 * Each finished handler is removed here. The reply that empties the list sends the summary,
	 * while earlier failed replies only record their controller for it.
	 */
	public void removeHandler(ResponserInterface responseHandler, boolean isError, Controller controller) {
		this._responserInterfaces.remove(responseHandler);	
		if (this._responserInterfaces.size() == 0) {
			Package notify = new Package();
			notify.setKeyMsg("ipass.msg.syncBlacklist");
			// An error on the last reply, or any earlier failure, turns the summary into an error
			// carrying a copy of the failed controllers, including this one when it failed.
			if (isError || this._controllers.size() > 0) {
				notify.setType(TypeResponseEnum.ERROR);
				notify.setKeyMsg("ipass.msg.syncBlacklist.error");
				if (isError) {
					this._controllers.add(controller);
				}
				notify.setObject(this._controllers.clone());
			}
			// Unreachable controllers also mark the summary as an error and are merged with the
			// failed ones. The HashSet drops duplicates by Controller equality and does not keep
			// their order. The key message stays as set above.
			if (_controllersWithoutCommunication.size() > 0) {
				notify.setType(TypeResponseEnum.ERROR);
				_controllers.addAll(_controllersWithoutCommunication);
				List<Controller> tempControllers = new ArrayList<Controller>(new HashSet<Controller>(this._controllers));
				notify.setObject(tempControllers);
			}
			notify.setCommand(31);
			notify.setId(PackageUtils.getId());
			this._responserInterface.processResponse(notify);
			// State is reset so that the next run starts empty.
			this._controllers.clear();
			_controllersWithoutCommunication.clear();
			_allWhithoutCommunication = true;
		} else if (isError) {
			this._controllers.add(controller);
		}
	}	
}
