/*
 * Loads the filter-type expressions from the database and indexes the rules that have email or
 * sigma enabled by rule id into six maps: users, groups, vehicles, doors, log types and
 * severities. Each map sends a rule id to the numeric ids taken from the rule's matching child
 * list. Getters return empty maps and an empty list until updateExpressions has run once. The
 * single shared instance comes from getInstance.
 */
package com.brivonix.gigaserver.control;

import com.brivonix.gigaserver.bean.ExpressionBean;
import com.brivonix.gigautil.enumerator.LogSeverityEnum;
import com.brivonix.gigautil.packages.Package;
import com.brivonix.gigautil.util.ListUtil;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.vo.Doors;
import com.brivonix.gigautil.vo.Expression;
import com.brivonix.gigautil.vo.Group;
import com.brivonix.gigautil.vo.LogType;
import com.brivonix.gigautil.vo.Rule;
import com.brivonix.gigautil.vo.User;
import com.brivonix.gigautil.vo.Vehicle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FilterEmailSingleton {
	
	/**
	 * Created lazily under the class lock in getInstance.
	 */
	private static FilterEmailSingleton _filterEmailSingleton = null;
	
	/**
	 * Rule id to the user ids of that rule; the five maps below follow the same shape for their
	 * own child lists.
	 */
	private HashMap<Number, ArrayList<Number>> _rulesUsers			= null;
	private HashMap<Number, ArrayList<Number>> _rulesGroups			= null;
	private HashMap<Number, ArrayList<Number>> _rulesVehicles		= null;
	private HashMap<Number, ArrayList<Number>> _rulesDoors			= null;
	private HashMap<Number, ArrayList<Number>> _rulesLogTypes		= null;
	private HashMap<Number, ArrayList<Number>> _rulesSeverities		= null;
	
	/**
	 * Last list passed to updateExpressions; stays null until the first update, and
	 * getExpressionsList swaps in an empty list.
	 */
	List<Expression> _expressionsList = null;
	
	/**
	 * Empty maps here mean a getter called before the first update returns an empty map rather
	 * than null.
	 */
	private FilterEmailSingleton() {
		_rulesUsers			= new HashMap<Number, ArrayList<Number>>();
		_rulesGroups		= new HashMap<Number, ArrayList<Number>>();
		_rulesVehicles		= new HashMap<Number, ArrayList<Number>>();
		_rulesDoors			= new HashMap<Number, ArrayList<Number>>();
		_rulesLogTypes		= new HashMap<Number, ArrayList<Number>>();
		_rulesSeverities	= new HashMap<Number, ArrayList<Number>>();
	}
	
	public static synchronized FilterEmailSingleton getInstance() {
		if (_filterEmailSingleton == null) {
			_filterEmailSingleton = new FilterEmailSingleton();
		}
		return _filterEmailSingleton;
	}

	@SuppressWarnings("unchecked")
	private List<Expression> getExpressionsFromDB() {
		Expression filter = new Expression();
		filter.setType(EmailSigmaHandler.TYPE_FILTER);
		ExpressionBean expressionBean = new ExpressionBean();
		Package pack = (Package) expressionBean.list(filter);
		
		List<Expression> ret = (List<Expression>) pack.getObject();
		
		Log.LOGGER.debug("Expression list size: "+ret.size());
		return ret;
	}
	
	/**
	 * Synchronized so the maps are never rebuilt while a synchronized getter runs; a rebuild fills
	 * new maps, so a map a getter handed out earlier is never changed while a caller reads it.
	 */
	public synchronized void updateExpressions() {
		updateExpressions(getExpressionsFromDB());
	}
	
	/**
	 * A rule is indexed when either flag is true; a null flag counts as off, so a rule with both
	 * flags null or false appears in no map.
	 */
	private void updateExpressions(List<Expression> expressionsList) {
		
		_expressionsList = expressionsList;
		
		// Maps are replaced, not cleared, so references already handed out by the getters keep
		// their contents while the new ones are filled.
		_rulesUsers			= new HashMap<Number, ArrayList<Number>>();
		_rulesGroups		= new HashMap<Number, ArrayList<Number>>();
		_rulesVehicles		= new HashMap<Number, ArrayList<Number>>();
		_rulesDoors			= new HashMap<Number, ArrayList<Number>>();
		_rulesLogTypes		= new HashMap<Number, ArrayList<Number>>();
		_rulesSeverities	= new HashMap<Number, ArrayList<Number>>();
		
		// Expressions whose rule list is null are skipped.
		for (Expression expression : expressionsList) {
			List<Rule> rules = expression.getRules();
			if (rules == null) {
				continue;
			}
			for (Rule rule : rules) {
				if ((rule.getEmailEnabled() != null && rule.getEmailEnabled()) || (rule.getSigmaEnabled() != null && rule.getSigmaEnabled())) {
					// At most one of users, groups and vehicles is recorded per rule, in that
					// order: a rule with both users and groups lands only in _rulesUsers. Doors,
					// log types and severities are each recorded on their own.
					if (rule.getUsers().size() > 0) {
						// put replaces any earlier entry, so if two rules share an id the later
						// one wins.
						_rulesUsers.put(rule.getRuleId(), ListUtil.listToNumberList(rule.getUsers(), User.class, "userId"));
					} else if (rule.getGroups().size() > 0) {
						_rulesGroups.put(rule.getRuleId(), ListUtil.listToNumberList(rule.getGroups(), Group.class, "groupId"));
					} else if (rule.getVehicles().size() > 0) {
						_rulesVehicles.put(rule.getRuleId(), ListUtil.listToNumberList(rule.getVehicles(), Vehicle.class, "vehicleId"));
					}
					
					if (rule.getDoors().size() > 0) {
						_rulesDoors.put(rule.getRuleId(), ListUtil.listToNumberList(rule.getDoors(), Doors.class, "doorId"));
					}
					
					if (rule.getLogTypes().size() > 0) {
						_rulesLogTypes.put(rule.getRuleId(), ListUtil.listToNumberList(rule.getLogTypes(), LogType.class, "typeId"));
					}
					
					if (rule.getSeverities().size() > 0) {
						// Severity ids are read from each enum constant's "value" property.
						_rulesSeverities.put(rule.getRuleId(), ListUtil.listToNumberList(rule.getSeverities(), LogSeverityEnum.class, "value"));
					}
				}
			}
		}
	}
	
	public synchronized HashMap<Number, ArrayList<Number>> getRulesUsers() {
		return _rulesUsers;
	}
	
	public synchronized HashMap<Number, ArrayList<Number>> getRulesGroups() {
		return _rulesGroups;
	}
	
	public synchronized HashMap<Number, ArrayList<Number>> getRulesVehicles() {
		return _rulesVehicles;
	}
	
	public synchronized HashMap<Number, ArrayList<Number>> getRulesDoors() {
		return _rulesDoors;
	}
	
	public synchronized HashMap<Number, ArrayList<Number>> getRulesLogTypes() {
		return _rulesLogTypes;
	}

	public synchronized HashMap<Number, ArrayList<Number>> getRulesSeverities() {
		return _rulesSeverities;
	}

	/**
	 * The list handed back is the stored one itself, so a caller that changes it changes what
	 * later callers see.
	 */
	public synchronized List<Expression> getExpressionsList() {
		if (_expressionsList == null) {
			_expressionsList = new ArrayList<Expression>();
		}
		return _expressionsList;
	}
}
