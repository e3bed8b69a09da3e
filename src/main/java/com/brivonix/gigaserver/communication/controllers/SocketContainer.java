/*
 * Keeps one shared registry of controllers, keyed by controller id, where each entry is a
 * DispatcherStatus that holds the controller, a connection status, an enable flag and possibly a
 * running CommandDispatcher. The load methods fetch controllers through CommandHandler.list and
 * refill the map. The start methods launch ControllerInitializer threads and a
 * ControllerCommunicationManager over the map's values, and the stop methods halt dispatchers and
 * put status back to 2. Changes are reported to the ControllerMonitor, and several also go to
 * SessionContainer. setControllerMonitor must run before any method that reports messages, because
 * the monitor is used without a null check.
 */
package com.brivonix.gigaserver.communication.controllers;

import com.brivonix.giga.dao.impl.VersionDAO;
import com.brivonix.gigaserver.business.CommandHandler;
import com.brivonix.gigaserver.communication.SessionContainer;
import com.brivonix.gigaserver.view.ControllerMonitor;
import com.brivonix.gigautil.packages.Package;
import com.brivonix.gigautil.util.BundleUtil;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.vo.Controller;
import com.brivonix.gigautil.vo.Hierarchy;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <!--
Notas:

+ A cada controlador está associado um dispatcher.

 -->
 */
public class SocketContainer {

	/**
	 * Created lazily by getInstance and never replaced afterwards.
	 */
	private static SocketContainer _socketContainer = null;
	/**
	 * Keys are Integer values from getControllerId().intValue(), and lookups with an int autobox
	 * to Integer, so the two match; a key of another Number type would not equal them.
	 */
	private HashMap<Number, DispatcherStatus> _dispatchers = null;
	private CommandHandler _commandHandler = null;
	private ControllerMonitor _controllerMonitor = null;
	private boolean _serverConnected;
	/**
	 * Created by startAllControllers and set back to null by stopAllDispatchers;
	 * updateControllerList checks it for null before use.
	 */
	private ControllerCommunicationManager _controllerCommunicationManager = null;

	private SocketContainer(){
		_dispatchers = new HashMap<Number, DispatcherStatus>();
		_commandHandler = new CommandHandler();
	}

	/**
	 * The static synchronized lock makes concurrent first calls build only one instance.
	 */
	synchronized public static SocketContainer getInstance(){
		if (_socketContainer == null){
			_socketContainer = new SocketContainer();
		}
		return _socketContainer;
	}

	
	/**
	 * Returns a new list, so callers can iterate or change it without touching the map; an empty
	 * map gives an empty list, never null.
	 */
	public List<DispatcherStatus> getAllDispatchers(){
		if (_dispatchers != null){
			if (_dispatchers.size() > 0){
				return new ArrayList<DispatcherStatus>(_dispatchers.values());
			}
		}
		return new ArrayList<DispatcherStatus>();
	}

	@SuppressWarnings("unchecked")
	public void loadAllControllers(){
		Log.LOGGER.debug("Init of loadAllControllers();");
		_controllerMonitor.addControllerMsg(BundleUtil.getMsg("ipass.controller.load"));
		_dispatchers.clear();
		
		Package pkgController = (Package) _commandHandler.list(new Controller());
		if (pkgController.getObject() != null){			
			List<Controller> controllers = (List<Controller>) pkgController.getObject();
			
			for (Controller controller : controllers) {
				try {
					DispatcherStatus dispatcherStatus = new DispatcherStatus();
					dispatcherStatus.setConnectionStatus(2);
					dispatcherStatus.setController(controller);
					dispatcherStatus.setEnable(true);
					// Two controllers with the same id leave only the later one in the map.
					_dispatchers.put(controller.getControllerId().intValue(), dispatcherStatus);
					this.addControllerMsg(BundleUtil.getMsg("ipass.controller.loaded", new Object[]{controller.getIp(), controller.getNumberController()}));
				} catch (Exception e) {
					this.addControllerMsg(BundleUtil.getMsg("ipass.controller.loaded.error", new Object[]{controller.getIp(), controller.getNumberController()}));
					Log.LOGGER.error(new StringBuilder("Error during loadAllControllers method").append(e.getMessage()).toString(), e);
				}
			}
			
			_controllerMonitor.updateControllerList(getAllDispatchers());
		}
		this.addControllerMsg(BundleUtil.getMsg("ipass.dispatcher.load.size", new Object[]{Integer.valueOf(_dispatchers.size())}));
	}

	@SuppressWarnings("unchecked")
	synchronized public void loadControllers(int ctrlNumber){
		Log.LOGGER.debug(new StringBuilder("Init of loadControllers() quantity : ").append(ctrlNumber).toString());
		_controllerMonitor.addControllerMsg(BundleUtil.getMsg("ipass.controller.load"));
		_dispatchers.clear();

		Package pkgController = (Package) _commandHandler.list(new Controller());
		List<Controller> controllers = (List<Controller>) pkgController.getObject();
		// Sorts the list from the package in place.
		Collections.sort(controllers);

		List<Controller> selected = new ArrayList<Controller>();
		if (controllers.size() != 0 && controllers.size() > ctrlNumber){
			for(int i=0 ; i < ctrlNumber; i++) {
				selected.add(controllers.get(i));
			}
		}else{
			// An empty list also takes this branch, so nothing is loaded.
			selected = controllers;
		}

		for (Controller controller : selected) {
			try {
				DispatcherStatus dispatcherStatus = new DispatcherStatus();
				dispatcherStatus.setConnectionStatus(2);
				dispatcherStatus.setController(controller);
				_dispatchers.put(controller.getControllerId().intValue(), dispatcherStatus);
				this.addControllerMsg(BundleUtil.getMsg("ipass.controller.loaded", new Object[]{controller.getIp(), controller.getNumberController()}));
			} catch (Exception e) {
				this.addControllerMsg(BundleUtil.getMsg("ipass.controller.loaded.error", new Object[]{controller.getIp(), controller.getNumberController()}));
				Log.LOGGER.error(new StringBuilder("Error during loadControllers method. Exception: ").append(e.getMessage()).toString(), e);
			}
		}
		_controllerMonitor.updateControllerList(getAllDispatchers());
		this.addControllerMsg(BundleUtil.getMsg("ipass.dispatcher.load.size", new Object[]{Integer.valueOf(_dispatchers.size())}));
	}

	/**
	 * Adds or replaces one entry and then gives the manager the map's live values view. If any
	 * step throws, the map change made before the failure stays.
	 */
	synchronized public void loadController(Controller controller) {
		if (controller != null){
			Log.LOGGER.debug(new StringBuilder("Init of loadController(Controller) : ").append(controller.getIp()).toString());
			_controllerMonitor.addControllerMsg("ipass.log.message.load");

			try {
				DispatcherStatus dispatcherStatus = new DispatcherStatus();
				dispatcherStatus.setConnectionStatus(2);
				dispatcherStatus.setController(controller);
				_dispatchers.put(controller.getControllerId().intValue(), dispatcherStatus);
				_controllerMonitor.updateControllerList(getAllDispatchers());
				this.addControllerMsg(BundleUtil.getMsg("ipass.controller.loaded", new Object[]{controller.getIp(), controller.getNumberController()}));

				this._controllerCommunicationManager.updateListDispatchers(_dispatchers.values());
			} catch (Exception e) {
				this.addControllerMsg(BundleUtil.getMsg("ipass.controller.loaded.error", new Object[]{controller.getIp(), controller.getNumberController()}));
				Log.LOGGER.error(new StringBuilder("Error during loadController method").append(e.getMessage()).toString(), e);
			}
		}
	}

	synchronized public void removeController(Controller controller) {
		if (controller != null){
			Log.LOGGER.debug(new StringBuilder("Init of removeController(Controller) : ").append(controller.getIp()).toString());
			_controllerMonitor.addControllerMsg(BundleUtil.getMsg("ipass.controller.removing"));

			try{
				// The key is boxed as Integer so it equals the stored key. Only the map entry is
				// removed, and this method does not stop a dispatcher that is running.
				_dispatchers.remove(Integer.valueOf(controller.getControllerId().intValue()));
				_controllerMonitor.updateControllerList(getAllDispatchers());
				this.addControllerMsg(BundleUtil.getMsg("ipass.controller.removed"));
			} catch (Exception e) {
				this.addControllerMsg(BundleUtil.getMsg("ipass.controller.removing.error", new Object[]{controller.getIp(), controller.getNumberController()}));
				Log.LOGGER.error(new StringBuilder("Error when deleting controller. Exception: ").append(e.getMessage()).toString(), e);
			}
		}
	}

	/**
	 * Starts one initializer thread per entry, then a single communication manager over the map's
	 * live values, and then pushes the statuses to the sessions.
	 */
	synchronized public void startAllControllers(){
		Log.LOGGER.debug("Init of startAllControllers()");
		this.addControllerMsg(BundleUtil.getMsg("ipass.controller.start"));

		for (Map.Entry<Number, DispatcherStatus> dispatcher : _dispatchers.entrySet()) {
			Log.LOGGER.debug(new StringBuilder("Dispatcher Create. | IP: ").append(dispatcher.getValue().getController().getIp()).toString());
			try {
				// The thread is named after the controller; a null name makes the Thread
				// constructor throw NullPointerException, which is caught and reported for that
				// controller only.
				new Thread(new ControllerInitializer(dispatcher.getValue()),dispatcher.getValue().getController().getName()).start();
			} catch (Exception e) {
				this.addControllerMsg(BundleUtil.getMsg("ipass.controller.create.error", new Object[]{dispatcher.getValue().getController().getIp(),dispatcher.getValue().getController().getNumberController()}));
				Log.LOGGER.error(new StringBuilder("Error during startAllControllers method. Exception: ").append(e.getMessage()).toString());
			}
		}

		_controllerCommunicationManager = new ControllerCommunicationManager(_dispatchers.values());
		_controllerCommunicationManager.start();
		SessionContainer.getInstance().notifyConnectionStatus(getAllDispatchers());
		Log.LOGGER.debug(new StringBuilder().append("Dispatcher size: ").append(_dispatchers.size()).toString());
	}

	synchronized public void stopAllDispatchers(){
		Log.LOGGER.debug("Init of stopAllDispatchers()");
		this.addControllerMsg(BundleUtil.getMsg("ipass.controller.stop"));
		
		// Only entries with status 1 that also hold a dispatcher are stopped and reset. Entries in
		// any other state are left as they are.
		for (Map.Entry<Number, DispatcherStatus> dispatcher : _dispatchers.entrySet()) {            	
			if (dispatcher.getValue().getConnectionStatus() == 1 && 
					dispatcher.getValue().getDispatcher() != null){
				Log.LOGGER.debug(new StringBuilder().append(dispatcher.getValue().getDispatcher().getId()).append(" - Stopping dispatcher.").toString());
				dispatcher.getValue().getDispatcher().stopDispatcher();
				dispatcher.getValue().setConnectionStatus(2);
				dispatcher.getValue().setDispatcher(null);
				String address = dispatcher.getValue().getController().getIp();

				// When the IP is null or blank (for example "  "), the message shows the DNS name
				// instead.
				if (address == null || address.trim().isEmpty()){
					address = dispatcher.getValue().getController().getDns();
				}
				this.addControllerMsg(BundleUtil.getMsg("ipass.dispatcher.stopped", new Object[]{address, dispatcher.getValue().getController().getNumberController()}));
			}
		}

		if (_controllerCommunicationManager != null){
			_controllerCommunicationManager.stopThread();
			Log.LOGGER.debug("Communication with controllers has been stopped.");
			_controllerCommunicationManager = null;
		}

		_controllerMonitor.updateControllerList(getAllDispatchers());
		SessionContainer.getInstance().notifyConnectionStatus(getAllDispatchers());
		Log.LOGGER.debug("All dispatcher are stopped.");
	}

	/**
	 * Unknown ids are ignored, but the monitor and sessions are still refreshed. The enable flag
	 * can only go from true to isEnable: an enabled entry with isEnable false becomes disabled,
	 * while a disabled entry stays disabled even when isEnable is true.
	 */
	synchronized public void stopDispatcher(int id, boolean isEnable){
		DispatcherStatus dispatcher = _dispatchers.get(id);
		if (dispatcher != null){
			Log.LOGGER.debug(new StringBuilder("Stopping dispatcher IP: ").append(dispatcher.getController().getIp()).toString());
			
			if (dispatcher.getDispatcher() != null){ 
				dispatcher.getDispatcher().stopDispatcher(); 
				this.addControllerMsg(BundleUtil.getMsg("ipass.dispatcher.stopped", new Object[]{dispatcher.getController().getIp(), dispatcher.getController().getNumberController()}));
			}
			if (dispatcher.isEnable()){
				dispatcher.setEnable(isEnable);
			}
			
			// Reset even when no dispatcher was running, so the entry always ends in the stopped
			// state.
			dispatcher.setDispatcher(null);
			dispatcher.setConnectionStatus(2);
			
		}
		
		_controllerMonitor.updateControllerList(getAllDispatchers());
		SessionContainer.getInstance().notifyConnectionStatus(getAllDispatchers());
		
		Log.LOGGER.debug(new StringBuilder("stopDispatcher::Dispatchers size: ").append(_dispatchers.size()).toString());
	}

	synchronized public void startDispatcher(int id){
		DispatcherStatus dispatcher = _dispatchers.get(id);
		if (dispatcher != null){
			// Does nothing while the entry reports that it is initialising, so repeated calls
			// don't start parallel initializers.
			if (!dispatcher.isInitialing()){
				Log.LOGGER.debug(new StringBuilder("Starting dispatcher IP: ").append(dispatcher.getController().getIp()).toString());
				// Any old dispatcher is stopped and cleared first, so the new initializer starts
				// from an entry without one.
				if (dispatcher.getDispatcher() != null){
					dispatcher.getDispatcher().stopDispatcher();
					dispatcher.setDispatcher(null);
				}

				try {
					new Thread(new ControllerInitializer(dispatcher), 
							new StringBuilder("Controller: ").append(id).toString()).start();
				} catch (Exception e) {
					
					Log.LOGGER.error(new StringBuilder("Error during startDispacher method. Exception: ").append(e.getMessage()).toString(), e);
					this.addControllerMsg(BundleUtil.getMsg("ipass.controller.create.error",
							new Object[]{dispatcher.getController().getIp(),dispatcher.getController().getNumberController()}));
				}
			}
		}
	}
	
	/**
	 * An entry counts as active only when it exists, holds a dispatcher and has a status other
	 * than 2.
	 */
	public DispatcherStatus getActiveDispatcherByController(int destination){
		DispatcherStatus dispatcherStatus = _dispatchers.get(destination);

		if (dispatcherStatus != null &&
				dispatcherStatus.getDispatcher() != null && 
				dispatcherStatus.getConnectionStatus() != 2){
			return dispatcherStatus;
		}
		return null;
	}
	
	public Controller getControllerByID(int id){
		DispatcherStatus dispatcherStatus = _dispatchers.get(id);

		if (dispatcherStatus != null && dispatcherStatus.getController() != null){
			return dispatcherStatus.getController();
		}
		return null;
	}

	/**
	 * Unlike getActiveDispatcherByController, the connection status is ignored here.
	 */
	public CommandDispatcher getDispatcherByController(int destination){
		DispatcherStatus dispatcherStatus = _dispatchers.get(destination);

		if (dispatcherStatus != null &&
				dispatcherStatus.getDispatcher() != null){
			return dispatcherStatus.getDispatcher();
		}
		return null;
	}

	/**
	 * Relies on setControllerMonitor having been called.
	 */
	synchronized public void addControllerMsg(String msg) {
		_controllerMonitor.addControllerMsg(msg);
	}

	/**
	 * The manager gets a copied list, while the monitor and sessions get fresh copies of their
	 * own.
	 */
	synchronized public void updateControllerList(){
		if (_controllerCommunicationManager!=null){
			_controllerCommunicationManager.updateListDispatchers(getAllDispatchers());
		}else{
			Log.LOGGER.debug("Controller Communication Manager not initialize.");
		}
		_controllerMonitor.updateControllerList(getAllDispatchers());
		SessionContainer.getInstance().notifyConnectionStatus(getAllDispatchers());
	}
	
	/**
	 * Swaps the controller object on an existing entry and keeps its dispatcher and status. An id
	 * that was never loaded is ignored. Neither the sessions nor the manager are told of the
	 * change.
	 */
	synchronized public void updateControllerList(Controller updatedController){		
		DispatcherStatus dispatcher = this._dispatchers.get(updatedController.getControllerId().intValue());
		if (dispatcher != null){
			dispatcher.setController(updatedController);
			_controllerMonitor.updateControllerList(getAllDispatchers());
		}
	}
	
	public void setControllerMonitor(ControllerMonitor controllerMonitor){
		_controllerMonitor = controllerMonitor;
	}

	public void setIsServerConnected(boolean isServerConnected){
		this._serverConnected = isServerConnected;
	}
	public boolean isServerConnected() {
		return this._serverConnected;
	}

	/**
	 * Linear scan that returns the first entry whose number matches. A match without a dispatcher
	 * gives null, the same as no match.
	 */
	public CommandDispatcher getDispatcherByNumberController(int numberController) {
		for (DispatcherStatus dispatcherStatus:this._dispatchers.values()){
			if (dispatcherStatus.getController().getNumberController().intValue() == numberController){
				return dispatcherStatus.getDispatcher();
			}
		}
		return null;
	}

	/**
	 * Empties the map without stopping any dispatchers; failures are only logged.
	 */
	public void removeAllControllers() {
		try {
			this._dispatchers.clear();
			_controllerMonitor.updateControllerList(getAllDispatchers());
			this.addControllerMsg(BundleUtil.getMsg("ipass.controller.removed.all"));
		} catch (Exception e) {
			Log.LOGGER.error(new StringBuilder("Error during removeAllControllers method. Exception: ").append(e.getMessage()).toString(), e);                	
		}
	}

	/**
	 * Returns true only when hierarchies exist, the database version is positive and it equals the
	 * parsed bundle version. Each failing case sends a message: no hierarchies reports "1.12", a
	 * database value of 0 or less reports "1.13", and a mismatch reports the database value.
	 */
	public boolean verifyVersion(){

		Hierarchy hierarchy = new Hierarchy(99999,null,null);
		if(_commandHandler != null){
			Package pkgHierarchy = (Package)_commandHandler.list(hierarchy);
			if(pkgHierarchy != null && pkgHierarchy.getObject() != null){
				@SuppressWarnings("unchecked")
				List<Hierarchy> hierarchies = (List<Hierarchy>)pkgHierarchy.getObject();
				if(hierarchies.size() > 0){
					VersionDAO dao = new VersionDAO();
					int dbVersion =  dao.last_value();
					if(dbVersion > 0){
						String version = BundleUtil.getString("ipass.version");
						int iversion = parseVersion(version);					
						if(iversion == dbVersion)
							return true;
						else{
							DecimalFormat dc = new DecimalFormat("#.##");
							// The stored value is read as major*100+minor. Example: 114/100.0 =
							// 1.14, formatted as "1.14"; 120 gives "1.2".
							addControllerMsg(BundleUtil.getMsg("ipass.db.version.error", new Object[]{""+dc.format(dbVersion/100.0)}));
						}
					}else{
						addControllerMsg(BundleUtil.getMsg("ipass.db.version.error", new Object[]{"1.13"}));
					}

				}else{
					addControllerMsg(BundleUtil.getMsg("ipass.db.version.error", new Object[]{"1.12"}));
				}
			}
		}


		return false;
	}

	/**
	 * Turns "X.Y" into X*100+Y, using only the one digit before the dot. Example: "1.14" has index
	 * 1, giving 100+14 = 114; "12.3" gives 2*100+3 = 203. With no dot, or a dot first, the result
	 * is 0. With "1.2.3", parsing "2.3" throws after 100 is already set, so 100 is returned. A
	 * null version throws from indexOf, outside the try.
	 */
	private int parseVersion(String version){
		int index = version.indexOf(".");
		int fullVersion = 0;
		try{
			if(index> 0){
				String upperVersion = version.substring(index-1, index);
				fullVersion = Integer.parseInt(upperVersion);
				fullVersion *= 100;
				String releaseVersion = version.substring(index+1,version.length());
				fullVersion +=  Integer.parseInt(releaseVersion.trim());
			}
		}catch (Exception e) {
			Log.LOGGER.error("ipass.version is error or desatualized");
		}

		return fullVersion;

	}




}
