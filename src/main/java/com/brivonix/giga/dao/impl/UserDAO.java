/*
 * User queries on top of AnnotationDAO. The class collects every distinct user number used by
 * users, cards and controls, and checks that a user id exists. It also clears one hierarchy value
 * in bulk, nulls columns before the inherited update, reads the stored number and password, and
 * writes the preview window. Each method gets its connection through getConnection, several
 * storing it in the inherited conn field, and hands statement and result set to closeConnection in
 * finally.
 */
package com.brivonix.giga.dao.impl;

import com.brivonix.giga.dao.exception.DAOException;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.vo.User;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

public class UserDAO extends AnnotationDAO {

	@Override
	protected Class getClassType() {
		return User.class;
	}
	
	/**
	 * Returns the distinct non-zero user numbers in ascending order. The left joins can place one
	 * user's numbers in three columns, so each column is read on its own and de-duplicated through
	 * the TreeMap keys; rows (5, 5, 0) and (5, 7, 0) give [5, 7].
	 */
	public List<Number> listUserNumber() throws DAOException {

		List<Number> ret = new ArrayList<Number>();
		
		// Only user's diferents !
		TreeMap<Long,Long> treeMap = new TreeMap<Long,Long>(new Comparator<Long>() {
			// Natural Long order, so equal numbers fall on one key and values come out sorted.
			@Override
			public int compare(Long o1, Long o2) {
				return o1.compareTo(o2);
			}
		});
		
		StringBuffer sql = new StringBuffer();
		sql.append("select distinct u.user_number, car.user_number, con.user_number ");
		sql.append("from users u ");
		sql.append("left join cards car on car.user_id = u.user_id ");
		sql.append("left join controls con on con.user_id = u.user_id ");
		PreparedStatement stmt = null;
        ResultSet resultSet = null;
        try { 
            conn = getConnection();
            stmt = conn.prepareStatement(sql.toString());
            resultSet = stmt.executeQuery();
            while (resultSet.next()) {
            	// getLong returns 0 for SQL NULL, which is why 0 is skipped as no number; a stored
            	// user number of 0 is skipped as well.
            	Number userNumberUsuario = resultSet.getLong(1);
            	if ( userNumberUsuario.longValue() != 0L ) {
            		treeMap.put(userNumberUsuario.longValue(), userNumberUsuario.longValue());
            	}
            	Number userNumberCartao = resultSet.getLong(2);
            	if ( userNumberCartao.longValue() != 0L ) {
            		treeMap.put(userNumberCartao.longValue(), userNumberCartao.longValue());
            	}
            	Number userNumberControle = resultSet.getLong(3);
            	if ( userNumberControle.longValue() != 0L ) {
            		treeMap.put(userNumberControle.longValue(), userNumberControle.longValue());
            	}
            }
        } catch (SQLException e) { 
        	Log.LOGGER.error("SQL: "+sql.toString());
        	Log.LOGGER.error(e.getMessage());
            // The new DAOException is built from the SQLException's own cause, which may be null.
            throw new DAOException(e.getCause()); 
        } catch (DAOException e) {
        	Log.LOGGER.error("Exception: "+e.getMessage(), e);
            throw e;
        } finally {
            this.closeConnection(null,stmt,resultSet,null);
        }
        // Only user different's add in List !
        ret.addAll(treeMap.values());
		return ret;
	}
	
	/**
	 * Exist user.
	 * @param userId user id
	 * @throws DAOException
	 */
	public void existUser(Number userId) throws DAOException {
		
		// A SQLException is logged and leaves exist false, so it ends in the same not-found
		// DAOException as an unknown id.
		String sql = "select user_id from users where user_id = ?";
        PreparedStatement ps = null;
        ResultSet resultSet = null;
        boolean exist = false;
        try {
            conn = getConnection();
            ps = conn.prepareStatement(sql);
            ps.setInt(1, userId.intValue());             
            resultSet = ps.executeQuery();
            exist = resultSet.next();           
        } catch (SQLException e) {
        	Log.LOGGER.error("SQL: "+sql);
            Log.LOGGER.error("Exception: "+e.getMessage(), e);
        } finally {
            this.closeConnection(null, ps, resultSet,null);
        }

		// Exist ?
        if ( exist ) {
        	return;
        }else {
			throw new DAOException("User "+userId+" not found.");
        }        
	
	}
	
	/**
	 * Update All Hierarchie for Users.
	 * Free Group!
	 */
	public void removeFreeHierarchieOfUsers() throws DAOException {
		// Hierarchie 99999 marks a free group
		String sql = "update users set hierarchie_id = null where hierarchie_id = 99999";
		// Errors reach the caller as DAOException, as in update.
		PreparedStatement preparedStatement = null;
		try {
			preparedStatement = this.getConnection().prepareStatement(sql);
			preparedStatement.executeUpdate();
		} catch (SQLException e) {
			Log.LOGGER.error("SQL: "+sql);
			throw new DAOException("Remove free hierarchie fail.", e);
    	} catch (DAOException e) {
    		Log.LOGGER.error("SQL: "+sql);
    		throw e;
		} finally {
			this.closeConnection(null, preparedStatement, null, null);
		}
	}
	
	@Override
	public void update(Object vo) throws DAOException {
		PreparedStatement preparedStatement = null;
		StringBuffer sql = new StringBuffer();
		try {
			User user = (User)vo;
			// Clears user_number and/or hierarchie_id when they are null
			if ( user.getUserNumber() == null || user.getHierarchieId() == null ) {
				// Only the needed assignments are appended: a null user number alone gives "update
				// users set user_number = null where user_id = ?", and both null adds " ,
				// hierarchie_id = null". comma stays empty when only hierarchie_id is cleared.
				String comma = "";
				sql.append("update users set ");
				if ( user.getUserNumber() == null ) {
					sql.append("user_number = null ");
					comma = " , ";
				}
				if ( user.getHierarchieId() == null ) {
					sql.append(comma).append( " hierarchie_id = null ");
				}
				sql.append("where user_id = ?");
				preparedStatement = this.getConnection().prepareStatement(sql.toString());
				preparedStatement.setInt(1, user.getUserId().intValue());
				preparedStatement.executeUpdate(); 
			}			
		} catch (SQLException e) {
			Log.LOGGER.error("SQL: "+sql);
			throw new DAOException("Update user_number fail.",e);
		} finally {
			this.closeConnection(null, preparedStatement, null, null);
		}
		// The inherited update runs in every case, after the clearing statement has been closed,
		// also when neither field was null.
		super.update(vo);
	}
	
	/**
	 * Validate password.
	 * @param user user
	 * @return user
	 */
	public User validatePassword(User user) { 
		String sql = "select user_number, password from users where user_id = ?";
        PreparedStatement ps = null;
        ResultSet resultSet = null;
        // A fresh User is returned, not the argument; if no row matches or the query fails, its
        // number and password are never set. getInt reads a NULL column as 0.
        User vo = new User();
        try {
            conn = getConnection();
            ps = conn.prepareStatement(sql);
            ps.setInt(1, user.getUserId().intValue());             
            resultSet = ps.executeQuery();
            while (resultSet.next()) {
            	// Seta o UserNumber retornado do DB
            	vo.setUserNumber(resultSet.getInt(1));
            	// Seta a Senha retornada do DB
            	vo.setPassword(resultSet.getInt(2));
            }
        } catch (SQLException e) {
        	Log.LOGGER.error("SQL: "+sql);
            Log.LOGGER.error("Exception: "+e.getMessage(), e);
        }catch(DAOException e) {
        	Log.LOGGER.error("DAOException: "+e.getMessage(), e);
        } finally {
            this.closeConnection(null, ps, resultSet,null);
        }  
		return vo;
	}
	
	public void updatePreviewTime(User user) throws DAOException {
		String sql = "update users set ";
		sql += "preview_start = ? ";
		sql += ", preview_end = ? ";
		sql += "where user_id = ?";

		PreparedStatement ps = null;
		// getConnection is called outside the try, so a DAOException from it propagates before the
		// finally block exists.
		conn = getConnection();
		try {
			ps = conn.prepareStatement(sql);
			ps.setTimestamp(1, user.getPreviewStart());
			ps.setTimestamp(2, user.getPreviewEnd());
			ps.setInt(3, user.getUserId().intValue());

			ps.execute();

			return;
		} catch (SQLException e) {
			throw new DAOException(e);
		} finally {
			// The statement and connection are closed on success and on error alike.
			this.closeConnection(conn, ps, null, null);
		}
	
	}
}
