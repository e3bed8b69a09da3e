/*
 * Builds the event history view. The LogMonitor filter selects an expression, which is loaded
 * through ExpressionBean. Logs come from each enabled rule of that expression, narrowed to the
 * rule's groups and vehicles when it names any. An expression with no rules, or with no matching
 * enabled rule, falls back to LogDAO.listEvents. Each log is then wrapped in a LogMonitor and
 * filled with its user (with photos, shared users and shared vehicles), its controller with its
 * doors, and its log type's severity and color. Create, update, delete, search and exist are left
 * to LogBean and return null.
 */
package com.brivonix.gigaserver.bean;

import com.brivonix.giga.dao.exception.DAOException;
import com.brivonix.giga.dao.impl.ControllerDAO;
import com.brivonix.giga.dao.impl.DoorsDAO;
import com.brivonix.giga.dao.impl.ExpressionDAO;
import com.brivonix.giga.dao.impl.GroupDAO;
import com.brivonix.giga.dao.impl.LogDAO;
import com.brivonix.giga.dao.impl.LogTypeDAO;
import com.brivonix.giga.dao.impl.UserDAO;
import com.brivonix.giga.dao.impl.UsersGroupDAO;
import com.brivonix.giga.dao.impl.UsersPhotoDAO;
import com.brivonix.giga.dao.impl.VehicleDAO;
import com.brivonix.giga.dao.impl.VehiclesPhotoDAO;
import com.brivonix.gigautil.packages.Package;
import com.brivonix.gigautil.vo.Controller;
import com.brivonix.gigautil.vo.Doors;
import com.brivonix.gigautil.vo.Expression;
import com.brivonix.gigautil.vo.Group;
import com.brivonix.gigautil.vo.Log;
import com.brivonix.gigautil.vo.LogMonitor;
import com.brivonix.gigautil.vo.LogType;
import com.brivonix.gigautil.vo.Rule;
import com.brivonix.gigautil.vo.User;
import com.brivonix.gigautil.vo.UsersPhoto;
import com.brivonix.gigautil.vo.Vehicle;
import com.brivonix.gigautil.vo.VehiclesPhoto;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * <p>
 * Tarefas da classe
 * </p>
 * <li>Listar logs a partir do filtro especificado.</li>
 * 
 */
public class LogMonitorBean extends CommonBean {

	/**
	 * These DAOs are created once per bean and shared by every call; they are package-private.
	 */
	LogDAO _logDAO = new LogDAO();
	LogTypeDAO _logTypeDAO = new LogTypeDAO();
	ControllerDAO _controllerDAO = new ControllerDAO();
	UserDAO _userDAO = new UserDAO();
	ExpressionDAO _expressionDAO = new ExpressionDAO();
	GroupDAO _groupDAO = new GroupDAO();
	VehicleDAO _vehicleDao = new VehicleDAO();
	DoorsDAO _doorsDAO = new DoorsDAO();

	public Object create(Object vo) {
		// Vai para o LogBean
		return null;
	}

	public Object update(Object vo) {
		// Vai para o LogBean
		return null;
	}

	public Object delete(Object vo) {
		// Vai para o LogBean
		return null;
	}

	public Object list(Object filter) {
		Package response = getInstanceResponse("ipass.events.history.list");

		try {
			
			// This flag is declared outside the expression loop. Once one expression has an
			// enabled matching rule, the flag stays false for the expressions after it.
			boolean allDisabled = true;
			List<Log> logs = new ArrayList<Log>();
			
			LogMonitor logMonitor = (LogMonitor) filter;
			//Pegando a expressão para buscar as regras		
			Expression expression = new Expression();
			expression.setId(logMonitor.getExpressionId());
			
			ExpressionBean bean = new ExpressionBean();
			@SuppressWarnings("unchecked")
			Package pkg = (Package) bean.list(expression);
			@SuppressWarnings("unchecked")
			ArrayList<Expression> expressions = (ArrayList<Expression>) pkg.getObject();
			
			for (Expression e : expressions) {
				
				@SuppressWarnings("unchecked")
				ArrayList<Rule> rules = (ArrayList<Rule>) e.getRules();
				
				// An expression with no rules replaces the collected list with the plain event
				// listing for the filter.
				if (rules.isEmpty()) {
					logs = _logDAO.listEvents(logMonitor);
					continue;
				}
				
				// The logs of every matching enabled rule are added together.
				for (Rule r : rules) {
					// A rule counts only if it belongs to the requested expression and is enabled.
					// The Integer id is unboxed for the comparison.
					if (r.getExpressionId().intValue() == logMonitor.getExpressionId() && r.getRuleEnabled()) {
						allDisabled = false;
						List<Log> ruleLogs = _logDAO.listEventsForRule(r);
						
						// Logs are narrowed only when the rule names at least one group or
						// vehicle; otherwise every log of the rule is kept.
						if ((r.getGroups() != null && !r.getGroups().isEmpty()) ||
								(r.getVehicles() != null && !r.getVehicles().isEmpty())){
							ruleLogs = validateLogsForGroupsAndVehicles(ruleLogs, r);
						}
						logs.addAll(ruleLogs);
					}
				}
				
				// The fallback replaces the list with the unfiltered event listing for the filter.
				if (allDisabled)
					logs = _logDAO.listEvents(logMonitor);
			}
						
			HashSet<LogMonitor> setLogMonitor = new HashSet<LogMonitor>();
			
			for (Log l : logs) {
				LogMonitor lm = new LogMonitor();
				lm.setCountRegisters(_logDAO.getCountRegisters());
				lm.setLog(l);

				// Carrega dados do usuario.
				User user = new User();
				// The log's user id is matched against the user number field, and the first user
				// found is used.
				user.setUserNumber(l.getUserId());
				List<User> users = (List<User>) _userDAO.list(user);
				if (users != null && users.size() > 0) {
					// Carrega as fotos
					UsersPhoto photo = new UsersPhoto();
					photo.setUserId(users.get(0).getUserId());
					UsersPhotoDAO userPhotoDao = new UsersPhotoDAO();
					@SuppressWarnings("unchecked")
					List<UsersPhoto> photos = userPhotoDao.list(photo);
					// If setting the photos throws, the user is kept with null photos instead of
					// failing the whole listing.
					try {
						users.get(0).setPhotos(photos);
					} catch (Exception e) {
						users.get(0).setPhotos(null);
					}

					lm.setUser(users.get(0));
					
					// preenche os usuarios e veiculos compartilhados
					lm.setSharedUsers(getSharedUsers(users.get(0).getUserId()));
					lm.setSharedVehicles(getSharedVehicles(users.get(0).getUserId()));
				}

				Controller controller = new Controller();
				controller.setControllerId(l.getControllerId());
				@SuppressWarnings("unchecked")
				List<Controller> controllers = (List<Controller>) _controllerDAO.list(controller);
				if (controllers != null && controllers.size() > 0) {

					// monta o filtro das portas
					Doors door = new Doors();
					// The controller filter's id was set from the log, so the doors listed belong
					// to that log's controller.
					door.setControllerId(controller.getControllerId());

					// recupera portas da controladora
					controllers.get(0).setDoors((ArrayList<Doors>) _doorsDAO.list(door));
					lm.setController(controllers.get(0));
				}

				LogType logType = new LogType();
				logType.setTypeId(l.getTypeId());
				@SuppressWarnings("unchecked")
				List<LogType> logTypes = (List<LogType>) _logTypeDAO.list(logType);
				if (logTypes != null && logTypes.size() > 0) {
					lm.setSeverity(logTypes.get(0).getSeverity());
					// The type's color is stored as a decimal RGB integer. For example, "16711680"
					// is 0xFF0000, which gives red, because Color(int) ignores the top byte. A
					// value that is not a number throws NumberFormatException, which this method
					// does not catch.
					lm.setColor(new Color(Integer.parseInt(logTypes.get(0).getColor())));
				}

				// A HashSet keeps no order, and duplicate entries collapse only as far as
				// LogMonitor's equals and hashCode decide.
				setLogMonitor.add(lm);
			}
			response.setObject(setLogMonitor);

		} catch (DAOException e) {
			// Any DAOException, including one rethrown by validateLogsForGroupsAndVehicles,
			// discards every entry built so far.
			fillErrorResponse(response);
			com.brivonix.gigautil.util.Log.LOGGER.error("DAOException: " + e.getMessage(), e);
		}

		return response;
	}

	/**
	 * Keeps logs whose user belongs to a rule group or owns a rule vehicle. A log matching several
	 * groups or vehicles is added once per match, and a DAO failure is passed on to the caller.
	 */
	private List<Log> validateLogsForGroupsAndVehicles(List<Log> logs, Rule rule) throws DAOException {
		
		ArrayList<Log> arrayLogs = new ArrayList<>();
		
		try {
			for (Log l :logs) {
			
				User user = new User();
				user.setUserNumber(l.getUserId());
				List<User> users = _userDAO.list(user);
				
				if (users != null && !users.isEmpty()) {
					List<Group> groups = _groupDAO.listByUserId(users.get(0).getUserId());
					
					for (Group g : groups) {
						// Membership is tested with List.contains, so it relies on Group equality.
						if (groups != null && !groups.isEmpty() && rule.getGroups() != null && rule.getGroups().contains(g))
							arrayLogs.add(l);
					}
					
					Vehicle filter = new Vehicle();
					filter.setUserId(users.get(0).getUserId());
					List<Vehicle> vehicles = _vehicleDao.list(filter);
					
					for (Vehicle v : vehicles) {
						if (vehicles != null && !vehicles.isEmpty() && rule.getVehicles() != null && rule.getVehicles().contains(v))
							arrayLogs.add(l);
					}	
				}
			}
			
			return arrayLogs;
		} catch (DAOException e) {
			e.printStackTrace();
			throw e;
		}
	}

	@Override
	public Object search(Object filter) {
		// Vai para o LogBean
		return null;
	}

	@Override
	public Object exist(Object vo) {
		// Vai para o LogBean
		return null;
	}

	/**
	 * 
	 * @param userId
	 * @return ArrayList <User>
	 */
	private ArrayList<User> getSharedUsers(int userId) {

		List<Group> groups = new ArrayList<Group>();
		ArrayList<User> usersShared = new ArrayList<User>();

		try {
			groups = _groupDAO.listByUserId(userId);

			if (groups != null && groups.size() > 0) {
				for (Iterator<Group> iterator = groups.iterator(); iterator.hasNext();) {
					Group group = iterator.next();
					usersShared.addAll(new UsersGroupDAO().listSharedUsers(group.getGroupId()));
				}

				return usersShared;
			} else
				return null;
		} catch (DAOException e) {

			com.brivonix.gigautil.util.Log.LOGGER.error("DAOException: " + e.getMessage(), e);
			return null;
		}
	}

	/**
	 * 
	 * @param userId
	 * @return ArrayList<Vehicle>
	 */
	private ArrayList<Vehicle> getSharedVehicles(int userId) {
		Vehicle filter = new Vehicle();
		filter.setUserId(userId);
		VehiclesPhotoDAO vehiclesPhotoDAO = new VehiclesPhotoDAO();
		try {
			@SuppressWarnings("unchecked")
			ArrayList<Vehicle> ret = (ArrayList<Vehicle>) _vehicleDao.list(filter);

			for (Vehicle vehicle : ret) {
				VehiclesPhoto filterVP = new VehiclesPhoto();
				filterVP.setVehicleId(vehicle.getVehicleId());

				vehicle.setPhotos(vehiclesPhotoDAO.list(filterVP));
			}

			return ret;

		} catch (DAOException e) {
			com.brivonix.gigautil.util.Log.LOGGER.error("DAOException: " + e.getMessage(), e);
		}

		return null;
	}
}
