/*
 * Queues packages received from one client connection and processes them one at a time on a
 * separate thread, sending each result either to the connected controllers or straight back over
 * the socket. handlePackage is synchronized on this object and appends to the shared vector, while
 * run takes packages from the front, so they are handled in arrival order. When the queue is
 * empty, run waits on this object for up to ten seconds before checking again. processPackage
 * picks a CommandHandler method by command number, stamps the response with the request's id and
 * command, and routes it by response type. stop clears the flag and the queue, and the loop ends
 * after its current package or wait.
 */
package com.brivonix.gigaserver.control;

import com.brivonix.giga.dao.exception.DAOException;
import com.brivonix.gigaserver.business.CommandHandler;
import com.brivonix.gigaserver.business.ControllerCommandHandler;
import com.brivonix.gigaserver.communication.SocketHandler;
import com.brivonix.gigautil.enumerator.TypeResponseEnum;
import com.brivonix.gigautil.packages.Package;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.vo.Operator;
import com.brivonix.gigautil.vo.User;

import java.util.List;
import java.util.Vector;

/**
 * The Class PackageHandler.<br>
 * This class classify the commands from the client and process them.
 */
public class PackageHandler implements Runnable {
	
	/** The socket handler. */
	private SocketHandler _socketHandler = null;	
	
	/** The packages. */
	private Vector<Package> _packages = null;
	
	/** The keep alive. */
	private boolean _keepAlive = true;
	
	/** The handler. */
	private CommandHandler _handler = null;
	
	/** The controller handler. */
	private ControllerCommandHandler _controllerHandler = null;
	
	/**
	 * The constructor method.
	 * 
	 * @param socketHandler The socket handler.
	 */
	public PackageHandler(SocketHandler socketHandler) { 
		Log.LOGGER.debug("Creating PackageHandler");
		
		this._socketHandler = socketHandler;
		this._packages = new Vector<Package>();
		this._handler = new CommandHandler();
		this._controllerHandler = new ControllerCommandHandler();
		
		Log.LOGGER.debug("SocketHandler created");	
	}
	
	/**
	 * Loop while the handler is kept alive.<br>
	 * Remove the first element of the vector and process it into app.
	 */
	public void run() {			
		Log.LOGGER.debug("Thread PackageHandler started");
		
		while (_keepAlive) {				
			if (!_packages.isEmpty()) {
		        // Index 0 is the oldest entry, so packages are processed first in, first out.
		        processPackage(_packages.remove(0));
			} 
			else {
				try {
					synchronized(this) {
						// Checked again under the lock, so a package added since is not left waiting.
						if (_packages.isEmpty()) {
							// wait releases this object's lock, so the synchronized handlePackage
							// can add packages during the wait; it returns after ten seconds at
							// most and the loop checks the queue again.
							wait(10000);
						}
					}
				} catch (InterruptedException e) {
					Log.LOGGER.error("InterruptedException: " + e.getMessage(), e);
				}
			}
			
			if (!_keepAlive) {
				break;
			}	
		}
	
		// Setting the flag back to true lets this same instance be run again after a stop.
		_keepAlive = true;
		
		Log.LOGGER.debug("Thread PackageHandler finished");
			
	}		
	
	/**
	 * Adds the package into the vector.
	 * 
	 * @param pack
	 *            The package.
	 */
	public synchronized void handlePackage(Package pack){		
		// contains relies on Package.equals, so a package equal to one still queued is dropped;
		// once the earlier one has been removed for processing, an equal package can be queued
		// again.
		if(!_packages.contains(pack)){
			Log.LOGGER.debug("PackageHandler: Adding package into the Vector... " + pack.getId());
			_packages.addElement(pack);		
		}
	}
	
	/**
	 * Process the package.
	 * 
	 * @param pack The package.
	 */
	private void processPackage(Package pack) {
		Package response = null;
		Log.LOGGER.debug("Server process package: " + pack.toString());
			
		switch (pack.getCommand()) {
			case 28:
				response = _handler.changePassword(pack.getObject());
				break;					
			case 1:				
				response = (Package) _handler.create(pack.getObject());
				break;
			case 3:
				response = (Package) _handler.delete(pack.getObject());
				break;
			case 4:
				response = (Package) _handler.update(pack.getObject());
				break;
			case 18:
				if (pack.getObject() instanceof User) {
					// The User in the request is used as a list query, and only the first match is
					// deleted: if the list returns two users, only the first one is passed to
					// delete.
					Package userPkg = (Package) _handler.list(pack.getObject());
					if (userPkg.getType() == TypeResponseEnum.ERROR) {
						response = userPkg;
					} else if (!((List<?>)(userPkg.getObject())).isEmpty()) {
						Object user = ((List<?>)(userPkg.getObject())).get(0); 
						pack.setObject(user);
						response = (Package) _handler.delete(pack.getObject());
					} else {
						// No user listed: answered as the exist command answers a removed user.
						response = new Package();
						response.setType(TypeResponseEnum.ERROR);
						response.setKeyMsg("ipass.user.removed.table");
					}
				} else {
					// A non-User object gets an ERROR response with no message key.
					response = new Package();
					response.setType(TypeResponseEnum.ERROR);
				}
				break;				
			case 19:
				response = (Package) _handler.exist(pack.getObject());
				break;
			case 39:
				response = _handler.existByIP(pack.getObject());
				break;
			case 40:
				response = _handler.sendNewUpdateToAdmin();
				break;
			case 41:
				response = _handler.switchDoorForUser(pack.getObject());
				break;
			case 42:
				// Only this branch catches DAOException, turning it into an ERROR response with
				// its own message key.
				try {
					response = _handler.reportVisit(pack.getObject());
				} catch (DAOException e) {
					e.printStackTrace();
					response = new Package();
					response.setType(TypeResponseEnum.ERROR);
					response.setKeyMsg("ipass.report.visit");
				}
				break;
			case 21:				
				response = _handler.enableMonitoring((Operator) (pack.getObject()));
				break;
			case 22:
				response = _handler.disableMonitoring((Operator) (pack.getObject()));
				break;
			case 32:		
				response = new Package();
				response.setType(TypeResponseEnum.SUCCESS);
				break;
			case 33:
				//Echoes the received object back
				response = new Package();
				response.setObject(pack.getObject());
				response.setType(TypeResponseEnum.SUCCESS);
				break;
			case 50:
				// The request package itself becomes the response, so its object travels back
				// unchanged.
				response = pack;
				response.setType(TypeResponseEnum.SUCCESS);
				break;
			case 2:
				response = (Package) _handler.list(pack.getObject());
				// List results are cut down to what the session may see before they are sent;
				// search at command 5 does the same.
				new SessionFilter(_socketHandler).filterResponse(pack, response);
				break;			
			case 11:
				response = (Package) _handler.reportUserByGroup(pack.getObject());
				break;				
			case 34:
				response = _handler.readMifare(pack.getObject());
				break;	
			case 29:
				response = _handler.writeMifare(pack.getObject());
				break;
			case 13:
				response = _handler.reportUserByHierarchy(pack.getObject());
				break;
			case 14:
				response = _handler.reportUserByController(pack.getObject());
				break;
			case 15:
				response = _handler.reportControllerByUser(pack.getObject());
				break;
			case 5:
				response = (Package) _handler.search(pack.getObject());
				new SessionFilter(_socketHandler).filterResponse(pack, response);
				break;
			case 23:
				response = _handler.synchronize(pack.getObject());
				break;				
			case 0:				
				// Commands 0 and 38 both call login with the socket handler; they differ only in
				// the id handling below.
				response = _handler.login(pack.getObject(), _socketHandler);				
				break;
			case 38:
				response = _handler.login(pack.getObject(), _socketHandler);
				break;
			case 12:				
				response = _handler.logout(pack.getObject(), _socketHandler);				
				break;
			case 10:
				response = (Package) _handler.getNextUserNumber();
				break;
			case 17:
				response = _handler.listLogsByParam(pack.getObject());
				break;
			default:
				//The command is not recognized
				response = new Package();
				response.setType(TypeResponseEnum.ERROR);
				break;
		}
		
		// For command 38 the response keeps whatever id login gave it.
		if(pack.getCommand() != 38){
			//The response keeps the ID of the package, except for command 38
			response.setId(pack.getId());
		}
		response.setCommand(pack.getCommand());
		
		//Process the command in the connected controllers
		if(response.getType() == TypeResponseEnum.SUCCESS){	
			_controllerHandler.processCommand(response, _socketHandler);
		} else {
			_socketHandler.processResponse(response);
		} 
	}
	
	/**
	 * Stops the loop.
	 */
	public void stop(){			
		Log.LOGGER.debug("Closing PackageHandler");
		
		_keepAlive = false;	
		// Packages still queued are discarded without being processed.
		_packages.clear();
		Log.LOGGER.debug("PackageHandler closed");
	}

	
}
