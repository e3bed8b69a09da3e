/*
 * Handles operator-function link requests; list also resolves each link's Function through
 * FunctionDAO, so each returned link carries its Function object and not just the id. Create,
 * delete, search and update return null, while exist turns a DAO failure into an error package.
 */
package com.brivonix.gigaserver.bean;

import com.brivonix.giga.dao.exception.DAOException;
import com.brivonix.giga.dao.impl.FunctionDAO;
import com.brivonix.giga.dao.impl.OperatorsFunctionDAO;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.vo.Function;
import com.brivonix.gigautil.vo.OperatorsFunction;

import java.util.List;

public class OperatorsFunctionsBean extends CommonBean {

    private OperatorsFunctionDAO dao = new OperatorsFunctionDAO();
    private FunctionDAO          funcDao = new FunctionDAO();
    public OperatorsFunctionsBean() {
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
        // Costs one FunctionDAO query per link on top of the link query: three links mean four DAO
        // calls.
        com.brivonix.gigautil.packages.Package response = getInstanceResponse("ipass.operatorsFunctions.list");
        try {
            List<OperatorsFunction> opfs = dao.list(filter);
            for (OperatorsFunction opf : opfs) {
                // The filter Function carries only the id, and get(0) takes the first match; an
                // empty lookup would throw IndexOutOfBoundsException, which the DAOException catch
                // does not handle.
                Function func = new Function(opf.getPk().getFunctionId(), null);
                opf.setFunction((Function) funcDao.list(func).get(0));
            }
            response.setObject(opfs);
            
            return response;
        } catch (DAOException e) {
            fillErrorResponse(response);
            Log.LOGGER.error("Exception: " + e.getMessage(), e);
        }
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
        com.brivonix.gigautil.packages.Package response = getInstanceResponse("ipass.operatorFunction.exist");
        try {
            OperatorsFunction operatorsFunction = (OperatorsFunction)vo;
            dao.existOperatorsFunction(operatorsFunction.getPk().getFunctionId(), operatorsFunction.getPk().getOperatorId());
        } catch (DAOException e) {
            fillErrorResponse(response);
            checkCause(e, response);
            Log.LOGGER.error("Exception: " + e.getMessage(), e);
        }
        return response;
    }

    /**
     * A message containing Operator Function and not found, taken from the cause when one exists,
     * sets the removed-table key.
     */
    private void checkCause(DAOException e, com.brivonix.gigautil.packages.Package response) {
        String msg = e.getCause() == null ? e.getMessage() : e.getCause().getMessage();
        if (msg.contains("Operator Function") && msg.contains("not found")) {
            response.setKeyMsg("ipass.operatorFunction.removed.table");
        }
    }
}
