/*
 * Serves operator requests by driving OperatorDAO for the operator row and three link DAOs for the
 * operator's controllers, functions and log types, and answering each call with a response
 * package. Create writes the row before the links that need its id, and delete removes the links
 * before the row. Login and reloadSession look up exactly one operator through list, then
 * loadSession fills the Session with its functions, types and controllers. DAO failures become
 * error packages whose key checkCause may refine, and setting operator 1's password also rewrites
 * a local file.
 */
package com.brivonix.gigaserver.bean;

import com.brivonix.giga.dao.exception.DAOException;
import com.brivonix.giga.dao.impl.OperatorDAO;
import com.brivonix.giga.dao.impl.OperatorsControllerDAO;
import com.brivonix.giga.dao.impl.OperatorsFunctionDAO;
import com.brivonix.giga.dao.impl.OperatorsTypeDAO;
import com.brivonix.gigaserver.communication.Session;
import com.brivonix.gigautil.enumerator.TypeResponseEnum;
import com.brivonix.gigautil.packages.PackageUtils;
import com.brivonix.gigautil.util.CriptoPwdUtil;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.vo.Controller;
import com.brivonix.gigautil.vo.Function;
import com.brivonix.gigautil.vo.LogType;
import com.brivonix.gigautil.vo.Operator;
import com.brivonix.gigautil.vo.OperatorsController;
import com.brivonix.gigautil.vo.OperatorsFunction;
import com.brivonix.gigautil.vo.OperatorsType;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class OperatorBean extends CommonBean {

    /**
     * Built once in the constructor and shared by every call on this bean.
     */
    private OperatorDAO              dao     = null;
    private OperatorsControllerDAO   opConDao = null;
    private OperatorsFunctionDAO     opFuncDao = null;
    private OperatorsTypeDAO         opTypeDao = null;


    public OperatorBean() {
        dao        = new OperatorDAO();
        opConDao   = new OperatorsControllerDAO();
        opFuncDao  = new OperatorsFunctionDAO();
        opTypeDao  = new OperatorsTypeDAO();
    }

    @Override
    public Object create(Object vo) {
        com.brivonix.gigautil.packages.Package response = getInstanceResponse("ipass.operator.create");
        try {
            Operator op = (Operator)vo;
            
            // The operator is replaced by what the DAO returns, so getOperatorId below reads the
            // returned object, not the one passed in.
            op = (Operator) dao.create(op);
            
            // Direct function links are written only when levelId is null; an operator with a
            // level gets none.
            if (op.getLevelId() == null) {
                // One link object is reused: only its function id changes on each pass before
                // create is called with it.
                OperatorsFunction opFunc = new OperatorsFunction();
                opFunc.getPk().setOperatorId(op.getOperatorId());
                for (Function func : op.getFunctions()) {
                    opFunc.getPk().setFunctionId(func.getFunctionId());
                    opFuncDao.create(opFunc);    
                }
            }

            OperatorsType opType = new OperatorsType();
            opType.getPk().setOperatorId(op.getOperatorId());
            for (LogType type : op.getTypes()) {
                opType.getPk().setTypeId(type.getTypeId());
                opTypeDao.create(opType);
            }
            
            OperatorsController opCon = new OperatorsController();
            opCon.getPk().setOperatorId(op.getOperatorId());
            for (Controller controller : op.getControllers()) {
                opCon.getPk().setControllerId(controller.getControllerId());
                opConDao.create(opCon);
            }
            
            response.setObject(op);
            return response;
        } catch (DAOException e) {
            fillErrorResponse(response);
            checkCause(e, response);
            Log.LOGGER.error("Exception: " + e.getMessage(), e);
        }
        return response;
    }

    @Override
    public Object delete(Object vo) {
        com.brivonix.gigautil.packages.Package response = getInstanceResponse("ipass.operator.remove");
        Operator op = (Operator)vo;
        // Controller, function and type links for this operator id are removed first, and the
        // operator row only after them.
        try {
            OperatorsController opc = new OperatorsController();
            opc.getPk().setOperatorId(op.getOperatorId());
            opConDao.delete(opc);
            
            // Matches create, which only writes function links when levelId is null.
            if (op.getLevelId() == null) {
                OperatorsFunction opf = new OperatorsFunction();
                opf.getPk().setOperatorId(op.getOperatorId());
                opFuncDao.delete(opf);
                
            }
            
            OperatorsType opt = new OperatorsType();
            opt.getPk().setOperatorId(op.getOperatorId());
            opTypeDao.delete(opt);
            
            dao.delete(op);
        } catch (DAOException e) {
            fillErrorResponse(response);
            Log.LOGGER.error("Exception: " + e.getMessage(), e);
        }
        return response;
    }

    @Override
    public Object list(Object filter) {
        com.brivonix.gigautil.packages.Package response = getInstanceResponse("ipass.operator.list");
        try {
            response.setObject(dao.list(filter));
        } catch (DAOException e) {
            fillErrorResponse(response);
            Log.LOGGER.error("Exception: " + e.getMessage(), e);
        }
        return response;
    }

    @Override
    public Object update(Object vo) {
        com.brivonix.gigautil.packages.Package response = getInstanceResponse("ipass.operator.update");
        Operator op = (Operator)vo;
        try {
            // Each link list is replaced only when it is not null, so a null list leaves those
            // links untouched while an empty list removes them all.
            dao.update(op);

            // With false, the password is written to the backup file without encryption, and only
            // for operator id 1 with a password set.
            saveAdminPassword(op, false);

            if (op.getFunctions() != null) {
                OperatorsFunction opf = new OperatorsFunction();
                opf.getPk().setOperatorId(op.getOperatorId());
                // Function links are cleared whenever a list is sent but recreated only when
                // levelId is null, so giving an operator a level drops its direct functions.
                opFuncDao.delete(opf);
                if (op.getLevelId() == null) {
                    for (Function function : op.getFunctions()) {
                        opf.getPk().setFunctionId(function.getFunctionId());
                        opFuncDao.create(opf);
                    }
                }
            }
            
            if (op.getTypes() != null) {
                OperatorsType opt = new OperatorsType();
                opt.getPk().setOperatorId(op.getOperatorId());
                opTypeDao.delete(opt);
                for (LogType type : op.getTypes()) {
                    opt.getPk().setTypeId(type.getTypeId());
                    opTypeDao.create(opt);
                }
            }
            
            if (op.getControllers() != null) {
                OperatorsController opc = new OperatorsController();
                opc.getPk().setOperatorId(op.getOperatorId());
                opConDao.delete(opc);
                for (Controller controller : op.getControllers()) {
                    opc.getPk().setControllerId(controller.getControllerId());
                    opConDao.create(opc);
                }
            }
            
            response.setObject(vo);
        } catch (DAOException e) {
            fillErrorResponse(response);
            checkCause(e, response);
            Log.LOGGER.error("Exception: " + e.getMessage(), e);
        }
        return response;
    }

    /**
     * The not-found test reads the cause's message when there is one, else the exception's own;
     * the three 23505 tests read the exception's own message for a constraint name. For example,
     * errorCode 23505 with a message naming uq_operators_email sets key uq_operators_email, and no
     * match keeps the key set by fillErrorResponse.
     */
    private void checkCause(DAOException e, com.brivonix.gigautil.packages.Package response) {
        String msg = e.getCause() == null ? e.getMessage() : e.getCause().getMessage();
        if (msg.contains("Operator") && msg.contains("not found")) {
            response.setKeyMsg("ipass.operator.removed.table");
        } else if (e.getErrorCode().equals("23505") && e.getMessage().contains("uq_operators_user_name")) {
            response.setKeyMsg("uq_operators_user_name");
        } else if (e.getErrorCode().equals("23505") && e.getMessage().contains("uq_operators_cpf")) {
            response.setKeyMsg("uq_operators_cpf");
        } else if (e.getErrorCode().equals("23505") && e.getMessage().contains("uq_operators_email")) {
            response.setKeyMsg("uq_operators_email");
        }
    }

    @Override
    public Object search(Object filter) {
        com.brivonix.gigautil.packages.Package response = getInstanceResponse("ipass.operator.list");
        try {
            response.setObject(dao.search(filter));
        } catch (DAOException e) {
            fillErrorResponse(response);
            checkCause(e, response);
            Log.LOGGER.error("Exception: " + e.getMessage(), e);
        }
        return response;
    }

    /**
     * Exactly one match is needed: zero or several rows, a failed list or a wrong password all
     * give an ERROR package carrying the list package's database-connected flag.
     */
    public Object login(Operator vo, Session session) {
        com.brivonix.gigautil.packages.Package response = new com.brivonix.gigautil.packages.Package();
        response.setId(PackageUtils.getId());

        // The password is set aside and cleared on vo so it is not part of the filter handed to
        // list; it is checked through verifyPwd instead.
        String password = vo.getPassword();
        vo.setPassword(null);

        com.brivonix.gigautil.packages.Package packageList = (com.brivonix.gigautil.packages.Package) list(vo);
        if (packageList.getType().equals(TypeResponseEnum.SUCCESS)) {
            @SuppressWarnings("unchecked")
            List<Operator> array = (List<Operator>) packageList.getObject();
            if (array != null && array.size() == 1) {

                Operator operator = array.get(0);

                CriptoPwdUtil pwdUtil = new CriptoPwdUtil();
            
                if (pwdUtil.verifyPwd(password, operator.getPassword())) {
                    response.setObject(operator);
                    // After a match, the operator holds the password as typed rather than the
                    // stored value, and it is the same object already on the response.
                    operator.setPassword(password);

                    loadSession(session, response, operator);
                    return response;
                }
            }
        }
        response.setType(TypeResponseEnum.ERROR);
        response.setDataBaseConnected(packageList.isDataBaseConnected());
        return response;  
    }

    /**
     * The filter holds only the id, so other fields of vo are ignored; on failure it does not copy
     * the database-connected flag as login does.
     */
    public Object reloadSession(Operator vo, Session session) {
        com.brivonix.gigautil.packages.Package response = new com.brivonix.gigautil.packages.Package();
        response.setId(PackageUtils.getId());
        Operator op = new Operator();
        op.setOperatorId(vo.getOperatorId());
        com.brivonix.gigautil.packages.Package packageList = (com.brivonix.gigautil.packages.Package) list(op);
        if (packageList.getType().equals(TypeResponseEnum.SUCCESS)) {
            @SuppressWarnings("unchecked")
            List<Operator> array = (List<Operator>) packageList.getObject();
            if (array != null && array.size() == 1) {
                Operator operator = array.get(0);
                loadSession(session, response, operator);
                return response;
            }
        }
        response.setType(TypeResponseEnum.ERROR);
        return response;
    }

    /**
     * Functions are loaded onto the operator through retrieveFunctions, then types and controllers
     * are fetched by operator id and stored beside it; the response ends as SUCCESS holding the
     * operator.
     */
    private void loadSession(Session session, com.brivonix.gigautil.packages.Package response, Operator operator) {
        dao.retrieveFunctions(operator);
        session.setOperator(operator);
        session.setTypes(dao.retrieveTypes(operator.getOperatorId()));
        session.setControllers(dao.retrieveControllers(operator.getOperatorId()));
        response.setObject(operator);
        response.setType(TypeResponseEnum.SUCCESS);
    }
    

    @Override
    public Object exist(Object vo) {
        // The package changes only on failure: a DAOException from existOperator becomes an error,
        // and checkCause maps a not-found message to the removed-table key.
        com.brivonix.gigautil.packages.Package response = getInstanceResponse("ipass.operator.exist");
        try {
            Operator operator = (Operator)vo;
            dao.existOperator(operator.getOperatorId());
        } catch (DAOException e) {
            fillErrorResponse(response);
            checkCause(e, response);
            Log.LOGGER.error("Exception: " + e.getMessage(), e);
        }
        return response;
    }

    /**
     * Unlike the other methods, it returns the operator itself and lets DAOException reach the
     * caller instead of packing it into a response.
     */
    public Operator updatePassword(Object vo) throws DAOException {
        Operator op = (Operator)vo;
        Operator operator = dao.updatePasswordAndReturnOperator(op);
        saveAdminPassword(operator, true);
        return operator;
    }

    /**
     * Acts only for operator id 1 with a non-null password, writing to pwdStore.bkp in the working
     * directory. With isUpdatePwd true the password is encrypted through CriptoPwdUtil first;
     * otherwise its bytes are written as held on the operator.
     */
    private void saveAdminPassword(Operator operator, boolean isUpdatePwd) {
        if (operator.getOperatorId() != null && operator.getOperatorId() == 1 && operator.getPassword() != null) {
            FileOutputStream fos = null;
            DataOutputStream writer = null;
            File pwdFile = new File("./pwdStore.bkp");
            boolean fileCreated = false;
            // createNewFile returns false if the file appears between the exists check and this
            // call, which leads to the error log below.
            if (!pwdFile.exists()) {
                try {
                    fileCreated = pwdFile.createNewFile();
                } catch (IOException e1) {
                    Log.LOGGER.error("Create file error: " + pwdFile, e1);
                }
            } else {
                fileCreated = true;
            }
            
            if (fileCreated) {
                try {
                    // FileOutputStream opens in overwrite mode, so each call replaces the whole
                    // file with a single password.
                    fos = new FileOutputStream(pwdFile);
                    writer = new DataOutputStream(fos);
                    
                    if (isUpdatePwd) {
                        
                        CriptoPwdUtil pwdUtil = new CriptoPwdUtil();
                        writer.write(pwdUtil.encrypt(operator.getPassword()).getBytes());
                    } else {
                        writer.write(operator.getPassword().getBytes());
                    }

                    writer.flush();
                    writer.close();
                } catch (FileNotFoundException e) {
                    Log.LOGGER.error("FileNotFoundException: " + pwdFile, e);
                } catch (IOException e) {
                    Log.LOGGER.error("IOException: " + pwdFile, e);
                }

            } else {
                Log.LOGGER.error("Create file error : " + pwdFile);
            }
        }
    }
}
