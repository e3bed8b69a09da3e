/*
 * Passes rule requests straight to RuleDAO, one call per method, and wraps the outcome in a
 * response package named by a message key. A DAOException is logged and turns the package into an
 * error through fillErrorResponse; exist returns null instead of a package.
 */
package com.brivonix.gigaserver.bean;

import com.brivonix.giga.dao.exception.DAOException;
import com.brivonix.giga.dao.impl.RuleDAO;
import com.brivonix.gigautil.util.Log;

public class RuleBean extends CommonBean {

    /**
     * Created in the constructor and used by every call on the bean.
     */
    private RuleDAO _ruleDAO = null;

    public RuleBean() {
        _ruleDAO = new RuleDAO();
    }

    @Override
    public Object create(Object vo) {
        com.brivonix.gigautil.packages.Package response = getInstanceResponse("ipass.rule.create");
        try {
            // Create returns whatever the DAO gives back, while update echoes the input object.
            response.setObject(_ruleDAO.create(vo));
        } catch (DAOException e) {
            fillErrorResponse(response);
            Log.LOGGER.error("Exception: " + e.getMessage(), e);
        }
        return response;
    }

    @Override
    public Object update(Object vo) {
        com.brivonix.gigautil.packages.Package response = getInstanceResponse("ipass.rule.update");
        try {
            _ruleDAO.update(vo);
            response.setObject(vo);
        } catch (DAOException e) {
            fillErrorResponse(response);
            Log.LOGGER.error("Exception: " + e.getMessage(), e);
        }
        return response;
    }

    @Override
    public Object delete(Object vo) {
        com.brivonix.gigautil.packages.Package response = getInstanceResponse("ipass.rule.remove");
        try {
            // A successful delete returns the package with no object set.
            _ruleDAO.delete(vo);
        } catch (DAOException e) {
            fillErrorResponse(response);
            Log.LOGGER.error("Exception: " + e.getMessage(), e);
        }
        return response;
    }

    @Override
    public Object list(Object filter) {
        com.brivonix.gigautil.packages.Package response = getInstanceResponse("ipass.rule.list");
        try {
            response.setObject(_ruleDAO.list(filter));
        } catch (DAOException e) {
            fillErrorResponse(response);
            Log.LOGGER.error("Exception: " + e.getMessage(), e);
        }
        return response;
    }

    @Override
    public Object search(Object filter) {
        // Uses the same message key as list but calls search on the DAO.
        com.brivonix.gigautil.packages.Package response = getInstanceResponse("ipass.rule.list");
        try {
            response.setObject(_ruleDAO.search(filter));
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
