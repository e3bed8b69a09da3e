/*
 * Handles operator-controller link requests by wrapping OperatorsControllerDAO calls in response
 * packages and turning a DAOException into an error package. Only list, search and exist reach the
 * DAO; create, delete and update return null, not a package.
 */
package com.brivonix.gigaserver.bean;

import com.brivonix.giga.dao.exception.DAOException;
import com.brivonix.giga.dao.impl.OperatorsControllerDAO;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.vo.OperatorsController;

public class OperatorsControllersBean extends CommonBean {

    private OperatorsControllerDAO dao = new OperatorsControllerDAO();

    public OperatorsControllersBean() {
    }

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
        // The filter goes to the DAO as is; only search casts it first.
        com.brivonix.gigautil.packages.Package response = getInstanceResponse("ipass.operatorType.list");
        try {
            response.setObject(dao.list(filter));
        } catch (DAOException e) {
            fillErrorResponse(response);
            Log.LOGGER.error("Exception: " + e.getMessage(), e);
        }
        return response;
    }

    @Override
    public Object search(Object filter) {
        com.brivonix.gigautil.packages.Package response = getInstanceResponse("ipass.controller.list");
        // The cast sits before the try, so a filter of another type throws ClassCastException
        // instead of producing an error package.
        OperatorsController operController = (OperatorsController)filter;
        try {
            response.setObject(dao.search(operController));
        } catch (DAOException e) {
            fillErrorResponse(response);
            Log.LOGGER.error("Exception: " + e.getMessage(), e);
        }
        return response;
    }
    
    @Override
    public Object update(Object vo) {
        return null;
    }

    @Override
    public Object exist(Object vo) {
        // Success leaves the package as getInstanceResponse built it; only a DAOException from the
        // check changes it.
        com.brivonix.gigautil.packages.Package response = getInstanceResponse("ipass.operatorController.exist");
        try {
            OperatorsController operatorsController = (OperatorsController)vo;
            dao.existOperatorController(operatorsController.getPk().getControllerId(), operatorsController.getPk().getOperatorId());
        } catch (DAOException e) {
            fillErrorResponse(response);
            checkCause(e, response);
            Log.LOGGER.error("Exception: " + e.getMessage(), e);
        }
        return response;
    }

    /**
     * A message, from the cause if present, containing both Controller Operator and not found sets
     * the removed-table key; anything else keeps the generic error key.
     */
    private void checkCause(DAOException e, com.brivonix.gigautil.packages.Package response) {
        String msg = e.getCause() == null ? e.getMessage() : e.getCause().getMessage();
        if (msg.contains("Controller Operator") && msg.contains("not found")) {
            response.setKeyMsg("ipass.operatorController.removed.table");
        }
    }
}
