/*
 * Runs report queries on one shared ReportDAO and returns each result in a response package. The
 * incoming Report carries the criteria in its filter field; most methods answer with a new Report
 * whose filter holds the rows and whose countRegister comes from getCountRegisters. None of these
 * methods catches exceptions, and the inherited create, delete, list, search, update and exist all
 * return null.
 */
package com.brivonix.gigaserver.bean;

import com.brivonix.giga.dao.exception.DAOException;
import com.brivonix.giga.dao.impl.ReportDAO;
import com.brivonix.gigautil.enumerator.TypeResponseEnum;
import com.brivonix.gigautil.vo.Controller;
import com.brivonix.gigautil.vo.Group;
import com.brivonix.gigautil.vo.Hierarchy;
import com.brivonix.gigautil.vo.Report;
import com.brivonix.gigautil.vo.User;

import java.util.Map;

public class ReportBean extends CommonBean {

    /**
     * getCountRegisters takes no argument, so each count comes from this instance's own state,
     * read right after the matching list call; keep the two calls adjacent and in this order.
     */
    private ReportDAO reportDao = new ReportDAO();

    @Override
    public Object create(Object vo) {
        return null;
    }

    @Override
    public Object delete(Object vo) {
        return null;
    }

    @Override
    public Object list(Object filter) {
        return null;
    }

    public Object getUsersByGroup(Object filter) {
        com.brivonix.gigautil.packages.Package response = getInstanceResponse("ipass.report.userGroup");
        // The filter must be a Report whose filter is a Group; any other type throws
        // ClassCastException out of the method.
        Group group = (Group) ((Report)filter).getFilter();
        Report report = new Report();
        report.setFilter(reportDao.listUsersByGroup(group));
        report.setCountRegister(reportDao.getCountRegisters());
        response.setObject(report);
        return response;
    }
    
    public com.brivonix.gigautil.packages.Package getUsersByHierarchy(Object filter) {
        com.brivonix.gigautil.packages.Package response = getInstanceResponse("ipass.report.userHierarchy");
        Hierarchy hierarchy = (Hierarchy) ((Report)filter).getFilter();
        Report report = new Report();
        report.setFilter(reportDao.listUsersByHierarchy(hierarchy));
        report.setCountRegister(reportDao.getCountRegisters());
        response.setObject(report);
        return response;
    }
    
    public com.brivonix.gigautil.packages.Package getUsersByController(Object filter) {
        com.brivonix.gigautil.packages.Package response = getInstanceResponse("ipass.report.userController");
        Controller controller = (Controller) ((Report) filter).getFilter();
        Report report = new Report();
        report.setFilter(reportDao.listUsersByController(controller));
        report.setCountRegister(reportDao.getCountRegisters());
        response.setObject(report);
        return response;
    }
    
    public com.brivonix.gigautil.packages.Package getControllersByUser(Object filter) {
        com.brivonix.gigautil.packages.Package response = getInstanceResponse("ipass.report.controllerUser");
        User user = (User) ((Report)filter).getFilter();
        // Unlike the other reports, the DAO's result goes straight into the package, with no
        // Report wrapper and no count.
        response.setObject(reportDao.listControllersByUser(user));
        return response;
    }

    public com.brivonix.gigautil.packages.Package getLogsbyParams(Object filter) {
        com.brivonix.gigautil.packages.Package response = getInstanceResponse("ipass.report.logController");

        // The map is passed through unchanged; which keys matter is decided by listLogsByParams.
        @SuppressWarnings("unchecked")
        Map<String, Object> params = (Map<String, Object>) ((Report)filter).getFilter();
        Report report = new Report();
        report.setFilter(reportDao.listLogsByParams(params));
        report.setCountRegister(reportDao.getCountRegisters());
        response.setObject(report);
        return response;
    }
    
    /**
     * The only report that declares DAOException and sets SUCCESS explicitly; a failure propagates
     * and no error package is built.
     */
    public com.brivonix.gigautil.packages.Package getReportVisits(Object filter) throws DAOException {
        com.brivonix.gigautil.packages.Package response = getInstanceResponse("ipass.report.visit");
        response.setType(TypeResponseEnum.SUCCESS);
        @SuppressWarnings("unchecked")
        Map<String, Object> params = (Map<String, Object>) ((Report)filter).getFilter();
        Report report = new Report();
        report.setFilter(reportDao.listAllVisits(params));
        report.setCountRegister(reportDao.getCountRegisters());
        response.setObject(report);
        return response;
    }

    @Override
    public Object search(Object filter) {
        return null;
    }

    @Override
    public Object update(Object vo) {
        return null;
    }

    @Override
    public Object exist(Object vo) {
        return null;
    }
}
