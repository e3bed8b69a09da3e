/*
 * Takes logs read from a controller, stores them through CommandHandler and pushes them as
 * LogMonitor packages to monitoring sessions. processLog compares the raw bytes with the last
 * stored log, so a resent log is only acknowledged with a remove-log command. A stored log is
 * enriched with its controller, log type colour and severity, the matching user (found by user
 * number, else by card tag, else by control serial), shared vehicles and shared users, and a visit
 * time for certain type ids. sendLogAlarm builds a disconnection log once per controller id until
 * removeLogId clears that id. The synchronized methods share _lastLog, _dispatcher and _sentLogsId
 * through the single instance from getInstance.
 */
package com.brivonix.gigaserver.control;

import com.brivonix.giga.dao.exception.DAOException;
import com.brivonix.giga.dao.impl.UsersGroupDAO;
import com.brivonix.giga.dao.impl.VehiclesGroupDAO;
import com.brivonix.giga.dao.impl.VisitDAO;
import com.brivonix.gigaserver.business.CommandHandler;
import com.brivonix.gigaserver.communication.SessionContainer;
import com.brivonix.gigaserver.communication.controllers.CommandDispatcher;
import com.brivonix.gigaserver.communication.controllers.SocketContainer;
import com.brivonix.gigautil.enumerator.ControllerModelEnum;
import com.brivonix.gigautil.enumerator.TypeResponseEnum;
import com.brivonix.gigautil.packages.Package;
import com.brivonix.gigautil.packages.PackageUtils;
import com.brivonix.gigautil.util.BundleUtil;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.vo.Card;
import com.brivonix.gigautil.vo.Control;
import com.brivonix.gigautil.vo.Controller;
import com.brivonix.gigautil.vo.Group;
import com.brivonix.gigautil.vo.LogMonitor;
import com.brivonix.gigautil.vo.LogType;
import com.brivonix.gigautil.vo.User;
import com.brivonix.gigautil.vo.Vehicle;
import com.brivonix.gigautil.vo.VehiclesGroup;

import java.awt.Color;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Class that presents Monitoramento Functions 
 *
 */
public class LogHandler extends Thread {
	
	/**
	 * Type id given to synthetic disconnection logs; its colour is looked up in the log type table
	 * like any other type.
	 */
	private final int CONTROLLER_DISCONNECTED = 500;
	
	private CommandHandler _commandHandler = null;
	private static LogHandler _logHandler = null;
	private CommandDispatcher _dispatcher = null;
	/**
	 * Copy of the raw bytes of the last successfully stored log, compared by content to catch the
	 * controller resending it.
	 */
	private byte[] _lastLog = null;
	
	/**
	 * Controller ids that already got a disconnection alarm.
	 */
	private ArrayList<Integer> _sentLogsId = null;
	
	private VisitDAO _visitDAO = null;



/**Constructor Class*/
	private LogHandler(){
		_commandHandler = new CommandHandler();
		_sentLogsId = new ArrayList<Integer>();
	}

/**Pass log from controler to client for message*/
	@SuppressWarnings("unchecked")
	public synchronized void processLog(Package pkg, byte[] logCommand ,CommandDispatcher dispatcher) {
		_dispatcher = dispatcher;
		if (pkg.getObject() != null ) {
			// _lastLog starts null, so the first log is never treated as a repeat.
			if(isLogEqual(_lastLog, logCommand)){

				_dispatcher.sendRemoveLogCmd();
			}else{
				Package pkgResponse;
				com.brivonix.gigautil.vo.Log log = (com.brivonix.gigautil.vo.Log) pkg.getObject();
				if( log.getTypeId() != null){
					// Runs before create because it rewrites the log's controller id from the
					// controller number to the database id, so the stored log carries the database
					// id.
					Controller controller = loadControllerFromLog(log);
					
					Log.LOGGER.debug("ProccessLog Controller ID: "+log.getControllerId());
					pkgResponse = (Package)	_commandHandler.create(log);
					
					if(pkgResponse.getType().equals(TypeResponseEnum.SUCCESS)){
						// Copied so later writes to the caller's buffer cannot change the
						// comparison.
						_lastLog = copyByteArray(logCommand);
						_dispatcher.sendRemoveLogCmd();
						
						// Probe user searched by the log's user number; loadVehiclesAndSharedUsers
						// later fills in its database id.
						User user = new User();
						user.setUserNumber(log.getUserId());
						
						LogMonitor logMonitor = new LogMonitor();
						com.brivonix.gigautil.vo.Log logObject = (com.brivonix.gigautil.vo.Log) pkgResponse.getObject();						
						logMonitor.setLog(logObject);
						
						if(controller != null ){
							logMonitor.setController(controller);
						}
						
						Log.LOGGER.info("Operator Controllers: ");							
						// With no monitoring session the package goes out with only log and
						// controller set. With one, it is sent only when the controller is known
						// and the user query returns a list.
						if( SessionContainer.getQuantityIsMonitoring() > 0 ){
							pkgResponse = (Package) _commandHandler.list(user);
							loadLogType(logMonitor, logObject);
							if(controller != null && pkgResponse.getObject() != null ){
								List<User> users = (List<User>) pkgResponse.getObject();
								// The card or control lookup runs only when no user matched by
								// number and the tag serial is present and non-zero.
								if( users.size() == 0 && log.getTagSerial()!= null && log.getTagSerial().intValue() != 0){
									users = loadCardsOrControlsFromUser(log, users);
								}
								if( users.size() > 0 ){
									// Filtering log type: Access Valid
									int[] logValidAccess = {3, 54, 55, 56, 57, 102, 104};
									for (int validType : logValidAccess) {
										if (validType == log.getTypeId()) {
											processVisitTime(users.get(0), log.getLogDate());
											break;
										}
									}
									
									// Sets the user and sharing data on logMonitor and writes the
									// matched user's id into the probe user.
									loadVehiclesAndSharedUsers(log, user, logMonitor, users);
								}
								sendLogPackageToClient(logMonitor);											
							}
						}else{
							sendLogPackageToClient(logMonitor);							
						}
					}else{
						_dispatcher.sendRemoveLogCmd();
						SocketContainer.getInstance().addControllerMsg(BundleUtil.getMsg("ipass.dispatcher.controller.error",
								new Object[]{_dispatcher.getControllerId(), log.getTypeId()}));
						Log.LOGGER.error("Invalid Log Type.");
					}
				
				}
				
			}
		}else{
			_dispatcher.stopTimer(false);
			Log.LOGGER.debug("Empty Logger");
		}
	}

	@SuppressWarnings("unchecked")
	private void loadVehiclesAndSharedUsers(com.brivonix.gigautil.vo.Log log, User user,
			LogMonitor logMonitor, List<User> users) {
		logMonitor.setUser(users.get(0));
		user.setUserId(users.get(0).getUserId().intValue());
		
		// Vehicles already in the user's own vehicle list, by Vehicle equality, are left out of
		// sharedVehicles but are still walked below.
		ArrayList<Vehicle> vehicles = new VehiclesGroupDAO().listSharedVehicles(user.getUserId());
		ArrayList<Vehicle> sharedVehicles = new ArrayList<Vehicle>();
		for (Vehicle vehicle : vehicles) {
			if(!logMonitor.getUser().getVehicles().contains(vehicle)){
				sharedVehicles.add(vehicle);
			}
		}
		logMonitor.setSharedVehicles(sharedVehicles);
		
		ArrayList<User> usersShared = new ArrayList<User>();
		boolean existGroupsVehicle = false;
		for (Vehicle vehicle : vehicles) {
			VehiclesGroup vehiclesGroup = new VehiclesGroup();
			vehiclesGroup.getPk().setVehicleId(vehicle.getVehicleId());
			
			ArrayList<VehiclesGroup> vehiclesGroups = new ArrayList<VehiclesGroup>();
			try {
				vehiclesGroups = (ArrayList<VehiclesGroup>) new VehiclesGroupDAO().list(vehiclesGroup);
				
				// Both blocks do the same work; the users of each group a vehicle belongs to are
				// gathered only when the log's model is VEHICLE, MIFARE or RFID.
				if(logMonitor.getLog().getModel().shortValue() == ControllerModelEnum.VEHICLE.getValue().intValue()){
					for (VehiclesGroup vg : vehiclesGroups) {
						usersShared.addAll(new UsersGroupDAO().listSharedUsers(vg.getPk().getGroupId()));
						existGroupsVehicle = true;
					}
				}
				
				if(logMonitor.getLog().getModel().shortValue() == ControllerModelEnum.MIFARE.getValue().intValue() ||
						logMonitor.getLog().getModel().shortValue() == ControllerModelEnum.RFID.getValue().intValue()){					
					for (VehiclesGroup vg : vehiclesGroups) {
						usersShared.addAll(new UsersGroupDAO().listSharedUsers(vg.getPk().getGroupId()));
						existGroupsVehicle = true;
					}
				}
				
			} catch (DAOException e) {
				// A DAO failure for one vehicle is logged and the loop moves on to the next
				// vehicle.
				Log.LOGGER.error("Exception: "+e.getMessage(), e);
			}			
		}
				
		// The user's own groups are used only when no vehicle group added users.
		if(!existGroupsVehicle){
			if(users.get(0).getGroups() != null && !users.get(0).getGroups().isEmpty()){
				for (Group group : users.get(0).getGroups()) {
					usersShared.addAll(new UsersGroupDAO().listSharedUsers(group.getGroupId()));
				}
			}
		}
		
		// Removes duplicates by User equality, keeping the first occurrence.
		ArrayList<User> usersTemp = new ArrayList<User>();
		for (User userShared : usersShared) {
			if(!usersTemp.contains(userShared)){
				usersTemp.add(userShared);				
			}
		}
		
		logMonitor.setSharedUsers(usersTemp);
	}

	@SuppressWarnings("unchecked")
	private List<User> loadCardsOrControlsFromUser(com.brivonix.gigautil.vo.Log log, List<User> users) {
		Card card = new Card();
		// The tag serial is turned into lowercase hex without leading zeros, e.g. 255 becomes
		// "ff", and matched against card tag ids.
		card.setTagId(Long.toHexString(log.getTagSerial().longValue()));
		Package packageCards = (Package) _commandHandler.list(card);
		
		
		// The first matching card wins, and the users of its owner replace the list; if neither a
		// card nor a control matches, the list comes back unchanged.
		if(((ArrayList<Card>) packageCards.getObject()).size() > 0){
			card = ((ArrayList<Card>) packageCards.getObject()).get(0);
		}else{
			card = null;
		}
		
		
		if( card != null ){
			User userTemp = new User();
			userTemp.setUserId(card.getUserId());
			Package pkgUser = (Package) _commandHandler.list(userTemp);
			users = (List<User>) pkgUser.getObject();
		}else{
			Control control = new Control();
			// Control serials use the int value of the tag in hex, while card tags use the long
			// value.
			control.setSerial(Integer.toHexString(log.getTagSerial().intValue()));
			Package packageControl = (Package) _commandHandler.list(control);
			if(((ArrayList<Control>) packageControl.getObject()).size() > 0){
				control = ((ArrayList<Control>) packageControl.getObject()).get(0);
			}else{
				control = null;
			}

			
			if( control != null ){
				User userTemp = new User();
				userTemp.setUserId(control.getUserId());
				Package pkgUser = (Package) _commandHandler.list(userTemp);
				users = (List<User>) pkgUser.getObject();
			}
			
		}
		return users;
	}

	@SuppressWarnings("unchecked")
	private void loadLogType(LogMonitor logMonitor, com.brivonix.gigautil.vo.Log logObject) {
		LogType type = new LogType();
		type.setTypeId(logObject.getTypeId());		
		Package pkgResponse = (Package) _commandHandler.list(type);	
		type = ((ArrayList<LogType>)pkgResponse.getObject()).get(0);
		logMonitor.setColor(new Color(Integer.parseInt(type.getColor())));
		logMonitor.setSeverity(type.getSeverity());
	}

	/**
	 * Gets a fresh package id and uses command 6, the same code sendLogAlarm sends.
	 */
	private void sendLogPackageToClient(LogMonitor logMonitor) {
		Package pkg = new Package();
		pkg.setObject(logMonitor);
		pkg.setId(PackageUtils.getId());
		pkg.setType(TypeResponseEnum.SUCCESS);
		pkg.setCommand(6);
		Log.LOGGER.debug("Send Log Package");
		SessionContainer.getInstance().sendLogPackage(pkg);		
	}

	@SuppressWarnings("unchecked")
	private Controller loadControllerFromLog(com.brivonix.gigautil.vo.Log log) {
		// Looks the controller up by number; with no match it builds one whose database id and
		// number both equal the log's controller number.
		Controller ctrl = new Controller(true);
		ctrl.setNumberController(log.getControllerId());
		List<Controller> ctrls = (ArrayList<Controller>) ((Package)_commandHandler.list(ctrl)).getObject();
		Controller controller = null;
		if( ctrls != null && ctrls.size() > 0 ){
			controller = ctrls.get(0);
		}else{	
			controller = new Controller();
			controller.setControllerId(ctrl.getNumberController());
			controller.setNumberController(ctrl.getNumberController());
		}
		log.setControllerId(controller.getControllerId());
		return controller;
	}

	private void processVisitTime(User user, Timestamp logDate) {
		// Only visit users get a time saved; a DAO failure is logged and not rethrown.
		if (user.isVisit()) {
			Log.LOGGER.info("Saving access time for visit");
			try {
				getVisitDAO().saveTime(user.getUserId(), logDate);
			} catch (DAOException e) {
				Log.LOGGER.error(e.getMessage());
			}
		}
	}
	
	/**Check if Log is equal 
	 * @param originalLog
	 * @param destinationLog
	 * @return boolean
	 */
	
	private boolean isLogEqual(byte[] originalLog, byte[] destinationLog){
		// False when either array is null or the lengths differ; returns on the first differing
		// byte.
		boolean isEqual = false;
		if(originalLog != null && destinationLog != null && originalLog.length == destinationLog.length){			
			for(int i=0; i < destinationLog.length; i++ ){
				if(originalLog[i]!= destinationLog[i]){
					return isEqual;
				}
			}
			isEqual = true;
			return isEqual;
			
		}
		return isEqual;
	}
	
	/**Copy byte array log 
	 * @param log
	 * @return byte[]
	 */
	
	private byte[] copyByteArray(byte[] log){		
		byte[] logCopy = new byte[log.length];
		
		for(int i=0; i<log.length; i++ ){
			logCopy[i] = log[i];
		}
		return logCopy;
	}

	@SuppressWarnings("unchecked")
	public synchronized void sendLogAlarm(int controllerId) {
		if( getSentLogsId().size() > 0 && getSentLogsId().contains(controllerId) ) return;
		
		getSentLogsId().add(controllerId);
		Package pkg = new Package();
		LogMonitor logMonitor = new LogMonitor();
		com.brivonix.gigautil.vo.Log log = new com.brivonix.gigautil.vo.Log();
		Controller controller = new Controller();
		controller.setControllerId(controllerId);
		log.setControllerId(controllerId);
		log.setLogDate(new Timestamp(new Date().getTime())); 
		log.setTypeId(CONTROLLER_DISCONNECTED);
		LogType type = new LogType();
		type.setTypeId(CONTROLLER_DISCONNECTED);		
		Package pkgResponse = (Package) _commandHandler.list(type);	
		type = ((ArrayList<LogType>)pkgResponse.getObject()).get(0);
		logMonitor.setColor(new Color(Integer.parseInt(type.getColor())));
		// The controller is attached only when a lookup by its database id finds one.
		pkgResponse = (Package) _commandHandler.list(controller);
		if(pkgResponse.getObject() != null && ((ArrayList<Controller>)pkgResponse.getObject()).size() > 0){
			logMonitor.setController(((ArrayList<Controller>)pkgResponse.getObject()).get(0));
		}
		logMonitor.setLog(log);
		pkg.setObject(logMonitor); 	
		pkg.setType(TypeResponseEnum.SUCCESS);
		pkg.setCommand(6);
		SessionContainer.getInstance().sendLogPackage(pkg);  
	}
	
	/**
	 * Returns the live list.
	 */
	public synchronized ArrayList<Integer> getSentLogsId(){
		return _sentLogsId;
	}	
	
	public void clearSentLogsId(){
		_sentLogsId.clear();
	}
	
	/**
	 * contains and indexOf box the int, so matching is by value; remove gets an index, so it
	 * removes by position rather than as an object.
	 */
	public synchronized void removeLogId(Integer id){
		if(_sentLogsId != null && _sentLogsId.contains(id.intValue())){
			_sentLogsId.remove(_sentLogsId.indexOf(id.intValue()));
		}
	}	
	
	
	
	public static synchronized LogHandler getInstance() {
		if (_logHandler == null) {
			_logHandler = new LogHandler();
		}
		return _logHandler;
	}
	
	protected Object clone() throws CloneNotSupportedException {
		return new CloneNotSupportedException();
	}
	
	/**
	 * One DAO is created on first use and reused for every visit time saved.
	 */
	public VisitDAO getVisitDAO() {
		if (_visitDAO == null) {
			_visitDAO = new VisitDAO();
		}
		return _visitDAO;
	}

}
