package com.brivonix.gigaserver.business;

import com.brivonix.gigaserver.bean.AlarmBean;
import com.brivonix.gigaserver.bean.BackupBean;
import com.brivonix.gigaserver.bean.BlacklistBean;
import com.brivonix.gigaserver.bean.CardBean;
import com.brivonix.gigaserver.bean.CommonBean;
import com.brivonix.gigaserver.bean.ControlBean;
import com.brivonix.gigaserver.bean.ControllerBean;
import com.brivonix.gigaserver.bean.DoorBean;
import com.brivonix.gigaserver.bean.ExpressionBean;
import com.brivonix.gigaserver.bean.FunctionBean;
import com.brivonix.gigaserver.bean.FunctionsLevelBean;
import com.brivonix.gigaserver.bean.GroupBean;
import com.brivonix.gigaserver.bean.HierarchiesControllerBean;
import com.brivonix.gigaserver.bean.HierarchyBean;
import com.brivonix.gigaserver.bean.HolidayBean;
import com.brivonix.gigaserver.bean.LevelBean;
import com.brivonix.gigaserver.bean.LogBean;
import com.brivonix.gigaserver.bean.LogMonitorBean;
import com.brivonix.gigaserver.bean.OnlineMonitoringBean;
import com.brivonix.gigaserver.bean.OperartorsTypesBean;
import com.brivonix.gigaserver.bean.OperatorBean;
import com.brivonix.gigaserver.bean.OperatorsControllersBean;
import com.brivonix.gigaserver.bean.OperatorsFunctionsBean;
import com.brivonix.gigaserver.bean.ReportBean;
import com.brivonix.gigaserver.bean.RuleBean;
import com.brivonix.gigaserver.bean.SmtpBean;
import com.brivonix.gigaserver.bean.TimeZoneBean;
import com.brivonix.gigaserver.bean.TypeBean;
import com.brivonix.gigaserver.bean.UserBean;
import com.brivonix.gigaserver.bean.UsersControllerBean;
import com.brivonix.gigaserver.bean.UsersVisitsBean;
import com.brivonix.gigaserver.bean.VehicleBean;
import com.brivonix.gigaserver.bean.VisitBean;
import com.brivonix.gigautil.vo.Alarm;
import com.brivonix.gigautil.vo.Backup;
import com.brivonix.gigautil.vo.Blacklist;
import com.brivonix.gigautil.vo.Card;
import com.brivonix.gigautil.vo.Control;
import com.brivonix.gigautil.vo.Controller;
import com.brivonix.gigautil.vo.Doors;
import com.brivonix.gigautil.vo.Expression;
import com.brivonix.gigautil.vo.Function;
import com.brivonix.gigautil.vo.FunctionsLevels;
import com.brivonix.gigautil.vo.Group;
import com.brivonix.gigautil.vo.HierarchiesController;
import com.brivonix.gigautil.vo.Hierarchy;
import com.brivonix.gigautil.vo.Holiday;
import com.brivonix.gigautil.vo.Level;
import com.brivonix.gigautil.vo.Log;
import com.brivonix.gigautil.vo.LogMonitor;
import com.brivonix.gigautil.vo.LogType;
import com.brivonix.gigautil.vo.OnlineMonitoring;
import com.brivonix.gigautil.vo.Operator;
import com.brivonix.gigautil.vo.OperatorsController;
import com.brivonix.gigautil.vo.OperatorsFunction;
import com.brivonix.gigautil.vo.OperatorsType;
import com.brivonix.gigautil.vo.Report;
import com.brivonix.gigautil.vo.Rule;
import com.brivonix.gigautil.vo.Smtp;
import com.brivonix.gigautil.vo.Timezone;
import com.brivonix.gigautil.vo.User;
import com.brivonix.gigautil.vo.UsersController;
import com.brivonix.gigautil.vo.UsersVisits;
import com.brivonix.gigautil.vo.Vehicle;
import com.brivonix.gigautil.vo.Visit;

/**
 * <p>Description:This class handler all business objects crud operations </p>
 */
public class DatabaseCommandDelegate {

    /**
     * Each static field caches one shared bean for the whole process. It starts null and is
     * created on first request by its getter, so every caller gets the same instance for a given
     * business type.
     */
    private static OperatorBean operatorBean = null;
    private static HierarchyBean hierarchyBean = null;
    private static GroupBean groupBean = null;
    private static HolidayBean holidayBean = null;
    private static TimeZoneBean timeZoneBean = null;
    private static ControllerBean controllerBean = null;
    private static DoorBean doorBean = null;
    private static UserBean userBean = null;
    private static HierarchiesControllerBean hierarchiesControllerBean = null;
    private static FunctionBean functionBean = null;
    private static LevelBean levelBean = null;
    private static VisitBean visitBean = null;
    private static LogBean _logBean = null;
    private static ReportBean _reportBean = null;
    private static TypeBean typeBean = null;
    private static FunctionsLevelBean functionsLevelBean = null;
    private static OperatorsFunctionsBean operatorsFunctionsBean = null;
    private static OperartorsTypesBean operatorsTypesBean = null;
    private static OperatorsControllersBean operatorsControllersBean = null;
    private static UsersVisitsBean usersVisitsBean = null;
    private static UsersControllerBean usersControllerBean = null;
    private static SmtpBean smtpBean = null;
    private static AlarmBean alarmBean = null;
    private static BlacklistBean blacklistBean = null;
    private static CardBean cardBean = null;
    private static ControlBean controlBean = null;
    private static BackupBean _backupBean=null;
    private static RuleBean _ruleBean = null;
    private static ExpressionBean _expressionBean = null;
    private static VehicleBean _vehicleBean = null;
    private static OnlineMonitoringBean _onlineMonitoringBean = null;
    private static LogMonitorBean _logMonitorBean = null;

    /**
     * This methods retrive corresponding bean object to the business object received
     * @param business Object
     * @return CommonBean
     */
    public static CommonBean getInstance(Object business) {
        // return the bean object
        return DatabaseCommandDelegate.delegate(business);
    }

    /**
     * This methods get the corresponding bean object to a GIGA V business object
     * @param business Object
     * @return CommonBean, or null if the business object is not handled
     */
    private static CommonBean delegate(Object business) {

        // Operator business object
        if (business instanceof Operator) {
            // The public getters such as this one return the same cached instance that delegate
            // hands out. Beans fetched directly and beans reached through getInstance are
            // therefore shared.
            return getOperatorBean();
        }
        // Hierarchy business object
        if (business instanceof Hierarchy) {
            return getHierarchyBean();
        }
        // HierarchiesController business object
        if (business instanceof HierarchiesController) {
            return getHierarchiesControllerBean();
        }
        // Group business object
        if (business instanceof Group) {
            return getGroupBean();
        }
        // Holiday business object
        if (business instanceof Holiday) {
            return getHolidayBean();
        }
        // TimeZone business object
        if (business instanceof Timezone) {
            return getTimeZoneBean();
        }
        // Controller business object
        if (business instanceof Controller) {
            return getControllerBean();
        }
        // Door business object
        if (business instanceof Doors) {
            return getDoorBean();
        }
        // User business object
        if (business instanceof User) {
            return getUserBean();
        }
        // Visitor business object
        if (business instanceof Visit) {
            return getVisitBean();
        }
        // Log business object
        if (business instanceof Log) {
            return getLogBean();
        }
        // Report business object
        if (business instanceof Report) {
            return getReportBean();
        }
        // Function business object
        if (business instanceof Function) {
            return getFunctionBean();
        }
        // Level business object
        if (business instanceof Level) {
            return getLevelBean();
        }
        // LogType business object
        if (business instanceof LogType) {
            // LogType maps to the generic TypeBean, not to a bean named after it. Any other kind
            // of type object needs its own branch above the final return.
            return getTypeBean();
        }
        // FunctionLevel business object
        if (business instanceof FunctionsLevels) {
            return getFunctionsLevelsBean();
        }
        // OperatorFunction business object
        if (business instanceof OperatorsFunction) {
            return getOperatorsFunctionsBean();
        }
        // OperatorType business object
        if (business instanceof OperatorsType) {
            return getOperatorsTypeBean();
        }
        // OperatorController business object
        if (business instanceof OperatorsController) {
            return getOperatorsControllersBean();
        }
        // UserVisitor business object
        if (business instanceof UsersVisits) {
            return getUsersVisitsBean();
        }
        // UserController business object
        if (business instanceof UsersController) {
            return getUsersControllersBean();
        }
        // SMTP business object
        if (business instanceof Smtp) {
            return getSmtpBean();
        }
        // Alarm business object
        if (business instanceof Alarm) {
            return getAlarmBean();
        }
        // Blacklist business object
        if (business instanceof Blacklist) {
            return getBlacklistBean();
        }
        // Card business object
        if (business instanceof Card) {
            return getCardBean();
        }
        // Control business object
        if (business instanceof Control) {
            return getControlBean();
        }
        // Backup business object
        if (business instanceof Backup) {
            return getBackupBean();
        }
        // Rule business object
        if (business instanceof Rule) {
            return getRuleBean();
        }
        // Expression business object
        if (business instanceof Expression) {
            return getExpressionBean();
        }
        // Vehicle business object
        if (business instanceof Vehicle) {
            return getVehicleBean();
        }
         // OnlineMonitoring business object
        if (business instanceof OnlineMonitoring) {
            return getOnlineMonitoringBean();
        }
        // LogMonitor business object
        if (business instanceof LogMonitor) {
            return getLogMonitorBean();
        }
        // Unknown types and null both end here. Callers of getInstance must check for null before
        // invoking CRUD operations on the result.
        return null;
    }

    /**
     * This is the lazy creation pattern every getter below follows. It checks the cached field,
     * builds the bean once if it is still null, then always returns the cached reference.
     */
    private static ControlBean getControlBean() {
        if (controlBean == null) {
            controlBean = new ControlBean();
        }
        return controlBean;
    }

    private static CardBean getCardBean() {
        if (cardBean == null) {
            cardBean = new CardBean();
        }
        return cardBean;
    }

    private static AlarmBean getAlarmBean() {
        if (alarmBean == null) {
            alarmBean = new AlarmBean();
        }
        return alarmBean;
    }

    private static UsersVisitsBean getUsersVisitsBean() {

        if (usersVisitsBean == null) {
            usersVisitsBean = new UsersVisitsBean();
        }
        return usersVisitsBean;
    }

    private static OperatorsControllersBean getOperatorsControllersBean() {

        if (operatorsControllersBean == null) {
            operatorsControllersBean = new OperatorsControllersBean();
        }
        return operatorsControllersBean;
    }

    /**
     * The return type keeps the spelling OperartorsTypesBean. It must match that class name
     * exactly.
     */
    private static OperartorsTypesBean getOperatorsTypeBean() {

        if (operatorsTypesBean == null) {
            operatorsTypesBean = new OperartorsTypesBean();
        }
        return operatorsTypesBean;
    }

    private static OperatorsFunctionsBean getOperatorsFunctionsBean() {

        if (operatorsFunctionsBean == null) {
            operatorsFunctionsBean = new OperatorsFunctionsBean();
        }
        return operatorsFunctionsBean;
    }

    private static TypeBean getTypeBean() {
        if (typeBean == null) {
            typeBean = new TypeBean();
        }
        return typeBean;
    }

    /**
     * The log bean is also wired into the SMTP bean, so the same LogBean instance is shared by log
     * operations and SMTP operations.
     */
    private static LogBean getLogBean() {
        if (_logBean == null) {
            _logBean = new LogBean();
        }
        return _logBean;
    }

    private static VisitBean getVisitBean() {
        if (visitBean == null) {
            visitBean = new VisitBean();
        }
        return visitBean;
    }

    private static HierarchiesControllerBean getHierarchiesControllerBean() {
        if (hierarchiesControllerBean == null) {
            hierarchiesControllerBean = new HierarchiesControllerBean();
        }
        return hierarchiesControllerBean;
    }

    /**
     * This method retrive the instance of the corresponding bean object to
     * GIGA V operator bussiness object
     * @return OperatorBean
     */
    public static OperatorBean getOperatorBean() {
        if (operatorBean == null) {
            operatorBean = new OperatorBean();
        }
        return operatorBean;
    }

    /**
     * This method retrive the instance of the corresponding bean object to
     * GIGA V hierarchy bussiness object
     * @return HierarchyBean
     */
    public static HierarchyBean getHierarchyBean() {
        if (hierarchyBean == null) {
            hierarchyBean = new HierarchyBean();
        }
        return hierarchyBean;
    }

    /**
     * This method retrive the instance of the corresponding bean object to
     * GIGA V group bussiness object
     * @return GroupBean
     */
    public static GroupBean getGroupBean() {
        if (groupBean == null) {
            groupBean = new GroupBean();
        }
        return groupBean;
    }

    /**
     * This method retrive the instance of the corresponding bean object to
     * GIGA V holiday bussiness object
     * @return HolidayBean
     */
    public static HolidayBean getHolidayBean() {
        if (holidayBean == null) {
            holidayBean = new HolidayBean();
        }
        return holidayBean;
    }

    /**
     * This method retrive the instance of the corresponding bean object to
     * GIGA V time zone bussiness object
     * @return TimeZoneBean
     */
    public static TimeZoneBean getTimeZoneBean() {
        if (timeZoneBean == null) {
            timeZoneBean = new TimeZoneBean();
        }
        return timeZoneBean;
    }

    /**
     * This method retrive the instance of the corresponding bean object to
     * GIGA V controller bussiness object
     * @return ControllerBean
     */
    public static ControllerBean getControllerBean() {
        if (controllerBean == null) {
            controllerBean = new ControllerBean();
        }
        return controllerBean;
    }

    /**
     * This method retrive the instance of the corresponding bean object to
     * GIGA V door bussiness object
     * @return DoorBean
     */
    public static DoorBean getDoorBean() {
        if (doorBean == null) {
            doorBean = new DoorBean();
        }
        return doorBean;
    }

    /**
     * This method retrive the instance of the corresponding bean object to
     * GIGA V User bussiness object
     * @return UserBean
     */
    public static UserBean getUserBean() {
        if (userBean == null) {
            userBean = new UserBean();
        }
        return userBean;
    }

    /**
     * This method retrive the instance of the corresponding bean object to
     * GIGA V report bussiness object
     * @return ReportBean
     */
    public static ReportBean getReportBean() {
        if (_reportBean == null) {
            _reportBean = new ReportBean();
        }
        return _reportBean;
    }

    /**
     * This method retrive the instance of the corresponding bean object to
     * GIGA V function bussiness object
     * @return FunctionBean
     */
    public static FunctionBean getFunctionBean() {
        if (functionBean == null) {
            functionBean = new FunctionBean();
        }
        return functionBean;
    }

    /**
     * This method retrive the instance of the corresponding bean object to
     * GIGA V level bussiness object
     * @return LevelBean
     */
    public static LevelBean getLevelBean() {
        if (levelBean == null) {
            levelBean = new LevelBean();
        }
        return levelBean;
    }

    /**
     * This method retrive the instance of the corresponding bean object to
     * GIGA V function level bussiness object
     * @return FunctionsLevelBean
     */
    private static FunctionsLevelBean getFunctionsLevelsBean() {
        if (functionsLevelBean == null) {
            functionsLevelBean = new FunctionsLevelBean();
        }
        return functionsLevelBean;
    }

    /**
     * This method retrive the instance of the corresponding bean object to
     * GIGA V users controller bussiness object
     * @return UsersControllerBean
     */
    private static UsersControllerBean getUsersControllersBean() {
        if (usersControllerBean == null) {
            usersControllerBean = new UsersControllerBean();
        }
        return usersControllerBean;
    }

    /**
     * The log bean is attached only when the SMTP bean is first built. A later getSmtpBean call
     * does not reattach it, so the SmtpBean keeps whatever log bean it received at creation.
     */
    private static SmtpBean getSmtpBean() {

        if (smtpBean == null) {
            smtpBean = new SmtpBean();
            // getLogBean creates the shared log bean if needed. Because of this, the first SMTP
            // request can also be what instantiates the LogBean.
            smtpBean.setLogBean(getLogBean());
        }
        return smtpBean;
    }

    /**
     * Unlike some of the getters above, this one is public, so code outside delegate can reach the
     * shared blacklist bean directly.
     */
    public static BlacklistBean getBlacklistBean() {

        if (blacklistBean == null) {
            blacklistBean = new BlacklistBean();
        }
        return blacklistBean;
    }

    public static BackupBean getBackupBean(){
        if(_backupBean==null){
            _backupBean = new BackupBean();
        }
        return _backupBean;
    }

    public static ExpressionBean getExpressionBean() {
        if(_expressionBean==null) {
            _expressionBean = new ExpressionBean();
        }
        return _expressionBean;
    }

    public static VehicleBean getVehicleBean() {
        if (_vehicleBean == null) {
            _vehicleBean = new VehicleBean();
        }
        return _vehicleBean;
    }

    public static RuleBean getRuleBean() {
        if(_ruleBean==null) {
            _ruleBean = new RuleBean();
        }
        return _ruleBean;
    }

     /**
     * This method retrive the instance of the corresponding bean object to
     * GIGA IV online monitoring bussiness object
     * @return OnlineMonitoringBean
     */
    public static OnlineMonitoringBean getOnlineMonitoringBean() {
        if(_onlineMonitoringBean==null) {
            _onlineMonitoringBean = new OnlineMonitoringBean();
        }
        return _onlineMonitoringBean;
    }


    public static LogMonitorBean getLogMonitorBean() {
        if(_logMonitorBean==null) {
            _logMonitorBean = new LogMonitorBean();
        }
        return _logMonitorBean;
    }
}
