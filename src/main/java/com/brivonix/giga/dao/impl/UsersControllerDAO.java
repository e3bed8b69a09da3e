/*
 * Reads, checks and deletes users_controllers rows, which link a controller and user number to a
 * user, timezone, door access, card, control and password. list builds a select from whichever
 * filter fields are set and maps each row through extractUserController. existUsersController
 * checks one controller and user-number pair and throws when it is absent. delete and deleteUC
 * build filtered deletes and hand over to the inherited delete when no condition applies. In list
 * and both deletes a SQLException is logged and not rethrown.
 */
package com.brivonix.giga.dao.impl;

import com.brivonix.giga.dao.exception.DAOException;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.vo.UsersController;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class UsersControllerDAO extends AnnotationDAO {

	@Override
	protected Class getClassType() {
		return UsersController.class;
	}

	@Override
	public List list(Object filter) throws DAOException {
		
		// Filter values are kept in the order their placeholders are appended, because binding
		// below is by position.
		List<Integer> parameters = new ArrayList<Integer>();
		UsersController uc = (UsersController)filter;		
		List<UsersController> ucs = new ArrayList<UsersController>();
		StringBuffer sql = new StringBuffer();
		sql.append("select uc.controller_id, uc.user_number, uc.user_id, uc.timezone_id, ");
		sql.append("uc.access_door, uc.card_id, uc.control_id, uc.password ");		
		sql.append("from users_controllers uc ");		
		// "where 1 = 1" lets each present filter begin with "and"; with no filter set, every row
		// is listed.
		sql.append("where 1 = 1 ");
		// getPk() is dereferenced without a null check, so the filter must carry a key object.
		if ( uc.getPk().getControllerId() != null ) {
			sql.append("and uc.controller_id = ? ");
			parameters.add(uc.getPk().getControllerId().intValue());
		}
		if ( uc.getUserId() != null ) {
			sql.append("and uc.user_id = ? ");
			parameters.add(uc.getUserId().intValue());
		}
		if ( uc.getCardId()!= null ) {
			sql.append("and uc.card_id = ? ");
			parameters.add(uc.getCardId().intValue());
		}
		if ( uc.getControlId()!= null ) {
			sql.append("and uc.control_id = ? ");
			parameters.add(uc.getControlId().intValue());
		}
		PreparedStatement ps = null;
        ResultSet rs = null;		
        try {
            conn = this.getConnection();
            ps = conn.prepareStatement(sql.toString());		    
            // Example: controllerId 3 and cardId 8 give "and uc.controller_id = ? and uc.card_id =
            // ?", binding 3 to index 1 and 8 to index 2.
            for (int i = 0; i < parameters.size(); i++) {
               	ps.setInt(i + 1, parameters.get(i).intValue());
            } 
		    rs = ps.executeQuery();
	        while (rs.next()) {
	        	ucs.add(extractUserController(rs));
	        }
		} catch (SQLException e) { 
			// The error is logged only; the rows read before it are returned.
			Log.LOGGER.error("SQL: "+ sql.toString());
			Log.LOGGER.error("SQLException: "+e.getMessage(), e);
        } finally {
            this.closeConnection(null, ps, rs,null);
        }
		return ucs;
	}
	
	/**
	 * Reads columns by position in the order of list's select, so the two must change together.
	 * getInt turns SQL NULL into 0, so for card, control and password a 0 means the setter is
	 * skipped.
	 */
	private UsersController extractUserController(ResultSet rs) throws SQLException {
		int i = 0;
		UsersController uc = new UsersController();
		uc.getPk().setControllerId(rs.getInt(++i));		
		uc.getPk().setUserNumber(rs.getInt(++i));				
		uc.setUserId(rs.getInt(++i));
		uc.setTimezoneId(rs.getInt(++i));
		// Door access is read as raw bytes from the fifth column.
		uc.setAccessDoor(rs.getBytes(++i));
		// O Card_id pode ser nulo...
		int cardId = rs.getInt(++i);
		if ( cardId != 0 ) {
			uc.setCardId(cardId);
		}
		// O Control_id pode ser nulo...
		int controlId = rs.getInt(++i);
		if ( controlId != 0 ) {
			uc.setControlId(controlId);
		}
		// O Password pode ser nulo...
		int password = rs.getInt(++i);
		if ( password != 0 ) {
			uc.setPassword(password);
		}
		return uc;
	}
	
	/**
	 * Exist to user controller.
	 * @param controllerId
	 * @param userNumberId
	 * @throws DAOException
	 */
	public void existUsersController(Number controllerId, Number userNumberId) throws DAOException {

		// Only row presence is used; a logged SQLException leaves exist false and ends in the
		// not-found exception.
		String sql = "select user_id from users_controllers where controller_id = ? and user_number = ?";
        PreparedStatement ps = null;
        ResultSet resultSet = null;
        boolean exist = false;
        try {
            conn = getConnection();
            ps = conn.prepareStatement(sql);
            ps.setInt(1, controllerId.intValue());             
            ps.setInt(2, userNumberId.intValue());
            resultSet = ps.executeQuery();
            // Find to Key...
            exist = resultSet.next();
        } catch (SQLException e) {
        	Log.LOGGER.error("SQL: "+sql);
            Log.LOGGER.error("SQLException: "+e.getMessage(), e);
        } finally {
            this.closeConnection(null, ps, resultSet,null);
        }

		// Exist ?
        if(exist) {
        	return;
        }else {
			throw new DAOException("User Controller "+controllerId+" - "+userNumberId+" not found.");
        }
	
	}
	
	/**
	 * Delete Invalid UsersController's
	 */
	@Override
	public void delete(Object vo) throws DAOException {
		
		// Conditions come only from user, card and control ids; the controller key is not used
		// here.
		List<Number> parameters = new ArrayList<Number>();
		UsersController controller = (UsersController)vo;		
		// SQL...
		StringBuffer sql = new StringBuffer();		
		// "0 = 0" lets each optional condition start with "and". With no conditions it would
		// delete every row, so that case goes to super.delete before it runs.
		sql.append("delete from users_controllers where 0 = 0 ");
		if ( controller.getUserId() != null ) {
			sql.append("and user_id = ? ");
			parameters.add(controller.getUserId());
		}
		if ( controller.getCardId() != null ) {
			sql.append("and card_id = ? ");
			parameters.add(controller.getCardId());
		}
		if ( controller.getControlId() != null ) {
			sql.append("and control_id = ? ");
			parameters.add(controller.getControlId());
		}
		// Delete UsersController
		if ( parameters.size() == 0 ) {
			super.delete(vo);
			return;
		}		
		// Delete ...
		PreparedStatement preparedStatement = null;
		try {
			preparedStatement = this.getConnection().prepareStatement(sql.toString());
			for (int i = 0; i < parameters.size(); i++) {
				// Each value is bound with setLong whatever Number type the getter returned.
				preparedStatement.setLong((i + 1), parameters.get(i).longValue());
			}
			preparedStatement.executeUpdate();	
		} catch (SQLException e) {
			// The exception is logged and not rethrown, so the caller returns normally.
			Log.LOGGER.error("SQL: "+sql);
			Log.LOGGER.error("SQLException: "+e.getMessage(), e);
		} finally {
			this.closeConnection(null, preparedStatement, null,null);
		}
	}
	
	/**
	 * Delete users controllers.
	 * 
	 * @param vo vo
	 * @param onlyController only controller
	 * @throws DAOException
	 */
	public void deleteUC(UsersController vo, boolean onlyController) throws DAOException {
		
		// Conditions come from the key. user_number is added when present, and then controller_id
		// too. With onlyController true, controller_id is also added first, even without a user
		// number. Key (controller 2, user number 10) with onlyController true gives "and
		// controller_id = ? and user_number = ? and controller_id = ?" binding 2, 10, 2; with
		// false it gives "and user_number = ? and controller_id = ?".
		List<Number> parameters = new ArrayList<Number>();
		UsersController controller = vo;		
		// SQL...
		StringBuffer sql = new StringBuffer();		
		sql.append("delete from users_controllers where 0 = 0 ");
		if ( onlyController && controller.getPk() != null 
			 && controller.getPk().getControllerId() != null ) {
			sql.append("and controller_id = ? ");
			parameters.add(controller.getPk().getControllerId());
		}
		if ( controller.getPk() != null && controller.getPk().getUserNumber() != null ) {
			sql.append("and user_number = ? ");
			parameters.add(controller.getPk().getUserNumber());
			if ( controller.getPk() != null && controller.getPk().getControllerId() != null ) {
				sql.append("and controller_id = ? ");
				parameters.add(controller.getPk().getControllerId());
			}
		}
		
		
		// Delete UsersController
		if ( parameters.size() == 0 ) {
			// No usable key field, for example onlyController false and no user number: deletion
			// goes to the inherited delete with the same object.
			super.delete(vo);
			return;
		}
		// Delete ...
		PreparedStatement preparedStatement = null;
		try {
			preparedStatement = this.getConnection().prepareStatement(sql.toString());
			for (int i = 0; i < parameters.size(); i++) {
				preparedStatement.setLong((i + 1), parameters.get(i).longValue());
			}
			preparedStatement.executeUpdate();
			Log.LOGGER.debug("SQL: "+sql);
		} catch (SQLException e) {
			Log.LOGGER.error("SQL: "+sql);
			Log.LOGGER.error("SQLException: "+ e.getMessage(), e);
		} finally {
			this.closeConnection(null, preparedStatement, null, null);
		}
		
		
	}
	
}
