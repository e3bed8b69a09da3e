/*
 * Stores expressions together with their rules and each rule's link rows for doors, groups,
 * vehicles, users, log types and severities, and rebuilds that whole tree when listing. create and
 * update write the expression row and then call createRule once per rule. createRule inserts the
 * rule and then adds one link row per attached item under the new rule id. list works the other
 * way: it loads expressions, then each expression's rules, then each rule's link tables, turning
 * the stored ids back into full objects through the matching entity DAO. Every public method
 * returns a Package from getInstanceResponse, and create, update and delete call updateExpressions
 * on FilterEmailSingleton only after their DAO writes threw no DAOException.
 */
package com.brivonix.gigaserver.bean;

import com.brivonix.giga.dao.exception.DAOException;
import com.brivonix.giga.dao.impl.DoorsDAO;
import com.brivonix.giga.dao.impl.DoorsRulesDAO;
import com.brivonix.giga.dao.impl.ExpressionDAO;
import com.brivonix.giga.dao.impl.GroupDAO;
import com.brivonix.giga.dao.impl.GroupsRulesDAO;
import com.brivonix.giga.dao.impl.LogTypeDAO;
import com.brivonix.giga.dao.impl.RuleDAO;
import com.brivonix.giga.dao.impl.RulesSeverityDAO;
import com.brivonix.giga.dao.impl.TypesRulesDAO;
import com.brivonix.giga.dao.impl.UserDAO;
import com.brivonix.giga.dao.impl.UsersRulesDAO;
import com.brivonix.giga.dao.impl.VehicleDAO;
import com.brivonix.giga.dao.impl.VehiclesRulesDAO;
import com.brivonix.gigaserver.control.FilterEmailSingleton;
import com.brivonix.gigautil.enumerator.LogSeverityEnum;
import com.brivonix.gigautil.packages.Package;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.vo.Doors;
import com.brivonix.gigautil.vo.DoorsRules;
import com.brivonix.gigautil.vo.Expression;
import com.brivonix.gigautil.vo.Group;
import com.brivonix.gigautil.vo.GroupsRules;
import com.brivonix.gigautil.vo.LogType;
import com.brivonix.gigautil.vo.Rule;
import com.brivonix.gigautil.vo.RulesSeverity;
import com.brivonix.gigautil.vo.TypesRules;
import com.brivonix.gigautil.vo.User;
import com.brivonix.gigautil.vo.UsersRules;
import com.brivonix.gigautil.vo.Vehicle;
import com.brivonix.gigautil.vo.VehiclesRules;

import java.util.ArrayList;

/**
 * Class to manage Expressions.
 */
public class ExpressionBean extends CommonBean {

	/**
	 * The DAOs are built once in the constructor and shared by all calls. There is the expression
	 * DAO and the rule DAO, six DAOs for the rule link tables, and five entity DAOs that list uses
	 * to resolve link ids.
	 */
	private ExpressionDAO _expressionDAO = null;
	private RuleDAO _ruleDAO = null;
	private DoorsRulesDAO _doorsRulesDAO = null;
	private GroupsRulesDAO _groupsRulesDAO = null;
	private VehiclesRulesDAO _vehiclesRulesDAO = null;
	private UsersRulesDAO _usersRulesDAO = null;
	private TypesRulesDAO _typesRulesDAO = null;
	private RulesSeverityDAO _rulesSeverityDAO = null;
	private DoorsDAO _doorsDAO = null;
	private GroupDAO _groupDAO = null;
	private VehicleDAO _vehicleDAO = null;
	private UserDAO _userDAO = null;
	private LogTypeDAO _typeDAO = null;

	/**
	 * Constructor
	 */
	public ExpressionBean() {
		super();
		_expressionDAO = new ExpressionDAO();
		_ruleDAO = new RuleDAO();
		_doorsRulesDAO = new DoorsRulesDAO();
		_groupsRulesDAO = new GroupsRulesDAO();
		_vehiclesRulesDAO = new VehiclesRulesDAO();
		_usersRulesDAO = new UsersRulesDAO();
		_typesRulesDAO = new TypesRulesDAO();
		_rulesSeverityDAO = new RulesSeverityDAO();
		_doorsDAO = new DoorsDAO();
		_groupDAO = new GroupDAO();
		_vehicleDAO = new VehicleDAO();
		_userDAO = new UserDAO();
		_typeDAO = new LogTypeDAO();
	}

	@Override
	public Object create(Object vo) {
		Package response = getInstanceResponse("ipass.expression.create");
		try {
			Expression expression = (Expression) vo;
			// The rules are read from ret, but createRule takes the rule's expression id from the
			// caller's expression object, so that object must carry its id once create returns.
			Expression ret = (Expression) _expressionDAO.create(expression);
			// A null or empty rule list stores the expression on its own, with no rule rows.
			if (ret.getRules() != null && !ret.getRules().isEmpty()) {
				for (Rule rule : ret.getRules()) {
					createRule(expression, rule);
				}
			}
			response.setObject(ret);
			FilterEmailSingleton.getInstance().updateExpressions();
		} catch (DAOException e) {
			fillErrorResponse(response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
		return response;
	}
	/*
	 * (non-Javadoc) Create the rule that belongs to the given expression.
	 * 
	 * @param expression The expression the rule belongs to.
	 * 
	 * @param rule
	 *            The rule to be created.
	 * @throws DAOException
	 *             When unable to create the rule.
	 */
	private void createRule(Expression expression, Rule rule)
			throws DAOException {
		// The rule row must point at its expression before it is inserted. If the expression id is
		// null, intValue throws NullPointerException, which is not a DAOException, so it escapes
		// the callers' catch blocks.
		rule.setExpressionId(expression.getId().intValue());
		// The link rows use the id from ruleRet, the row the DAO returns, because the new rule id
		// exists only after the insert.
		Rule ruleRet = (Rule) _ruleDAO.create(rule);
		// Each collection is optional, and a null or empty one adds no rows of that kind. Each
		// element adds one row pairing the rule id with that element's id.
		if (rule.getDoors() != null && !rule.getDoors().isEmpty()) {
			for (Doors doors : rule.getDoors()) {
				_doorsRulesDAO.create(new DoorsRules(ruleRet.getRuleId().intValue(),
						doors.getDoorId().intValue()));
			}
		}
		if (rule.getGroups() != null && !rule.getGroups().isEmpty()) {
			for (Group group : rule.getGroups()) {
				_groupsRulesDAO.create(new GroupsRules(ruleRet.getRuleId().intValue(),
						group.getGroupId().intValue()));
			}
		}
		if (rule.getVehicles() != null && !rule.getVehicles().isEmpty()) {
			for (Vehicle vehicle : rule.getVehicles()) {
				_vehiclesRulesDAO.create(new VehiclesRules(ruleRet.getRuleId().intValue(),
						vehicle.getVehicleId().intValue()));
			}
		}
		if (rule.getUsers() != null && !rule.getUsers().isEmpty()) {
			for (User user : rule.getUsers()) {
				_usersRulesDAO.create(new UsersRules(ruleRet.getRuleId().intValue(), user
						.getUserId().intValue()));
			}
		}
		if (rule.getLogTypes() != null && !rule.getLogTypes().isEmpty()) {
			for (LogType logType : rule.getLogTypes()) {
				_typesRulesDAO.create(new TypesRules(ruleRet.getRuleId().intValue(), logType
						.getTypeId().intValue()));
			}
		}
		// Severities are stored as the enum's integer getValue. listRulesSeverity turns them back
		// into enums with fromValue.
		if (rule.getSeverities() != null && !rule.getSeverities().isEmpty()) {
			for (LogSeverityEnum logSeverityEnum : rule.getSeverities()) {
				RulesSeverity rulesSeverity = new RulesSeverity();
				rulesSeverity.setRuleId(ruleRet.getRuleId().intValue());
				rulesSeverity.setSeverity(logSeverityEnum.getValue().intValue());
				_rulesSeverityDAO.create(rulesSeverity);
			}
		}
	}

	@Override
	public Object update(Object vo) {
		Package response = getInstanceResponse("ipass.expression.update");
		// This list collects only the rules that are kept, and it replaces the expression's rules
		// in the response.
		ArrayList<Rule> rules = new ArrayList<Rule>();
		try {
			// Update expression.
			Expression expression = (Expression) vo;
			// The expression row is updated before any rule is touched.
			_expressionDAO.update(expression);
			// Remove rules for update.
			if (expression.getRules() != null
					&& !expression.getRules().isEmpty()) {
				// Every rule that already has an id is deleted, including the ones being kept.
				// Kept rules are then inserted again by the next loop, so any rule change is
				// written as a delete followed by an insert.
				for (Rule rule : expression.getRules()) {
					if (rule.getRuleId() != null) {
						_ruleDAO.delete(rule);
					}
				}
				// Add or keep rules.
				for (Rule rule : expression.getRules()) {
					// Only rules not flagged isRemove are recreated. Example: A has id 5 and is
					// kept, B has id 6 and is flagged, C has no id. Ids 5 and 6 are deleted, then
					// A and C are created, and the response holds A and C.
					if (!rule.isRemove()) {
						createRule(expression, rule);
						rules.add(rule);
					}
				}
			}
			// With a null or empty incoming rule list, the response expression carries an empty
			// list rather than null.
			expression.setRules(rules);
			response.setObject(expression);
			FilterEmailSingleton.getInstance().updateExpressions();
		} catch (DAOException e) {
			fillErrorResponse(response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
		return response;
	}

	@Override
	public Object delete(Object vo) {
		Package response = getInstanceResponse("ipass.expression.remove");
		try {
			_expressionDAO.delete(vo);
			FilterEmailSingleton.getInstance().updateExpressions();
		} catch (DAOException e) {
			fillErrorResponse(response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
		return response;
	}

	@Override
	public Object list(Object filter) {
		Package response = getInstanceResponse("ipass.expression.list");
		try {
			// The cast is unchecked, so the DAO must return an ArrayList of Expression or the loop
			// below fails.
			ArrayList<Expression> expressions = (ArrayList<Expression>) _expressionDAO
					.list(filter);
			for (Expression expression : expressions) {
				// A blank Rule carrying only the expression id serves as the filter for the rule
				// query.
				Rule rule = new Rule();
				rule.setExpressionId(expression.getId().intValue());
				ArrayList<Rule> rules = (ArrayList<Rule>) _ruleDAO.list(rule);
				// Each rule costs six link queries, plus one entity query per link row. An
				// expression with 3 rules that each link 2 doors therefore runs 18 link queries
				// plus 6 door lookups, along with the other entity lookups.
				for (Rule r : rules) {
					listDoorsRules(r);
					listGroupsRules(r);
					listVehiclesRules(r);
					listUsersRules(r);
					listTypesRules(r);
					listRulesSeverity(r);
				}
				expression.setRules(rules);
			}
			response.setObject(expressions);
		} catch (DAOException e) {
			fillErrorResponse(response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
		return response;
	}

	/*
	 * (non-Javadoc) Retrieve all the severities of a rule.
	 * 
	 * @param r The rule whose list we want to retrieve.
	 * 
	 * @throws DAOException When unable to retrieve the list of severities.
	 */
	private void listRulesSeverity(Rule r) throws DAOException {
		RulesSeverity rulesSeverity = new RulesSeverity();
		rulesSeverity.setRuleId(r.getRuleId().intValue());
		ArrayList<RulesSeverity> severities = (ArrayList<RulesSeverity>) _rulesSeverityDAO
				.list(rulesSeverity);
		ArrayList<LogSeverityEnum> severityEnums = new ArrayList<LogSeverityEnum>();
		for (RulesSeverity rs : severities) {
			// fromValue reverses the getValue conversion done in createRule, so each stored
			// integer becomes one enum in the rule.
			LogSeverityEnum logSeverityEnum = LogSeverityEnum.fromValue(rs
					.getSeverity().intValue());
			severityEnums.add(logSeverityEnum);
		}
		r.setSeverities(severityEnums);
	}

	/*
	 * (non-Javadoc) Retrieve all the types of a rule.
	 * 
	 * @param r The rule whose list we want to retrieve.
	 * 
	 * @throws DAOException When unable to retrieve the list of types.
	 */
	private void listTypesRules(Rule r) throws DAOException {
		TypesRules typesRules = new TypesRules();
		// Only the rule id is set in the filter's key, so the query returns every type link of
		// this rule.
		typesRules.getPk().setRuleId(r.getRuleId().intValue());
		ArrayList<TypesRules> trs = (ArrayList<TypesRules>) _typesRulesDAO
				.list(typesRules);
		ArrayList<LogType> types = new ArrayList<LogType>();
		for (TypesRules tr : trs) {
			LogType type = new LogType();
			type.setTypeId(tr.getPk().getTypeId().intValue());
			// addAll adds whatever the entity lookup returns for that id, so the size of the
			// result follows the DAO's answers, not the number of link rows.
			types.addAll(_typeDAO.list(type));
		}
		r.setLogTypes(types);
	}

	/*
	 * (non-Javadoc) Retrieve all the users of a rule.
	 * 
	 * @param r The rule whose list we want to retrieve.
	 * 
	 * @throws DAOException When unable to retrieve the list of users.
	 */
	private void listUsersRules(Rule r) throws DAOException {
		UsersRules usersRules = new UsersRules();
		usersRules.getPk().setRuleId(r.getRuleId().intValue());
		ArrayList<UsersRules> urs = (ArrayList<UsersRules>) _usersRulesDAO
				.list(usersRules);
		ArrayList<User> users = new ArrayList<User>();
		for (UsersRules ur : urs) {
			User user = new User();
			user.setUserId(ur.getPk().getUserId().intValue());
			users.addAll(_userDAO.list(user));
		}
		r.setUsers(users);
	}

	/*
	 * (non-Javadoc) Retrieve all the vehicles of a rule.
	 * 
	 * @param r The rule whose list we want to retrieve.
	 * 
	 * @throws DAOException When unable to retrieve the list of vehicles.
	 */
	private void listVehiclesRules(Rule r) throws DAOException {
		VehiclesRules vehiclesRules = new VehiclesRules();
		// Same pattern as the type links, using the vehicle link table and VehicleDAO for the
		// lookups.
		vehiclesRules.getPk().setRuleId(r.getRuleId().intValue());
		ArrayList<VehiclesRules> vrs = (ArrayList<VehiclesRules>) _vehiclesRulesDAO
				.list(vehiclesRules);
		ArrayList<Vehicle> vehicles = new ArrayList<Vehicle>();
		for (VehiclesRules vr : vrs) {
			Vehicle vehicle = new Vehicle();
			vehicle.setVehicleId(vr.getPk().getVehicleId().intValue());
			vehicles.addAll(_vehicleDAO.list(vehicle));
		}
		r.setVehicles(vehicles);
	}

	/*
	 * (non-Javadoc) Retrieve all the groups of a rule.
	 * 
	 * @param r The rule whose list we want to retrieve.
	 * 
	 * @throws DAOException When unable to retrieve the list of groups.
	 */
	private void listGroupsRules(Rule r) throws DAOException {
		GroupsRules groupsRules = new GroupsRules();
		// Same pattern, resolving group ids from the link rows through GroupDAO.
		groupsRules.getPk().setRuleId(r.getRuleId().intValue());
		ArrayList<GroupsRules> grs = (ArrayList<GroupsRules>) _groupsRulesDAO
				.list(groupsRules);
		ArrayList<Group> groups = new ArrayList<Group>();
		for (GroupsRules gr : grs) {
			Group group = new Group();
			group.setGroupId(gr.getPk().getGroupId().intValue());
			groups.addAll(_groupDAO.list(group));
		}
		r.setGroups(groups);
	}

	/*
	 * (non-Javadoc) Retrieve all the doors of a rule.
	 * 
	 * @param r The rule whose list we want to retrieve.
	 * 
	 * @throws DAOException When unable to retrieve a list of doors.
	 */
	private void listDoorsRules(Rule r) throws DAOException {
		// Retrieve doors.
		DoorsRules doorsRules = new DoorsRules();
		// The filter holds only this rule's id. Each matching link row then yields one door lookup
		// by door id.
		doorsRules.getPk().setRuleId(r.getRuleId().intValue());
		ArrayList<DoorsRules> drs = (ArrayList<DoorsRules>) _doorsRulesDAO
				.list(doorsRules);
		ArrayList<Doors> doors = new ArrayList<Doors>();
		for (DoorsRules dr : drs) {
			Doors door = new Doors();
			door.setDoorId(dr.getPk().getDoorId().intValue());
			doors.addAll(_doorsDAO.list(door));
		}
		r.setDoors(doors);
	}

	@Override
	public Object search(Object filter) {
		Package response = getInstanceResponse("ipass.expression.list");
		try {
			// Unlike list, search returns the DAO result as is, without loading rules or their
			// links.
			response.setObject(_expressionDAO.search(filter));
		} catch (DAOException e) {
			fillErrorResponse(response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
		return response;
	}

	@Override
	public Object exist(Object vo) {
		return null;
	}
}
