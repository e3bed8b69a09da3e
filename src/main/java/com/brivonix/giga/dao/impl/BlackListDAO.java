/*
 * Lists blacklist entries joined with their user's name and tells whether a user has a blacklist
 * row. list replaces the inherited generic listing with a query built by hand, whose where clause
 * gains one condition per non-null filter property. Parameters are then bound in the same order
 * the conditions were appended. Other inherited operations take their mapping from Blacklist via
 * getClassType.
 */
package com.brivonix.giga.dao.impl;

import com.brivonix.giga.dao.exception.DAOException;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.vo.Blacklist;
import com.brivonix.gigautil.vo.User;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class BlackListDAO extends AnnotationDAO {
	
	@Override
	protected Class getClassType() {
		return Blacklist.class;
	}

	@Override
	public List list(Object filter) throws DAOException {
		List<Blacklist> resultList = new ArrayList<Blacklist>();
		StringBuffer sql = new StringBuffer();
		sql.append("select b.blacklist_id, b.description, u.user_id, u.name ");
		sql.append("from blacklist b ");
		sql.append("join users u on u.user_id = b.user_id ");
		// The always-true "0 = 0" lets every optional condition begin with "and".
		sql.append("where 0 = 0 ");		
		
		Blacklist vo = (Blacklist) filter;
		if(vo.getBlacklistId() != null)
			sql.append("and b.blacklist_id = ? ");
		if(vo.getDescription() != null)
			sql.append("and b.description = ? ");
		if(vo.getUserId() != null)
			sql.append("and u.user_id = ? ");
		
		PreparedStatement preparedStatement = null;
		ResultSet resultSet = null;
		
		try {
			preparedStatement = this.getConnection().prepareStatement(sql.toString());
			// i is the next placeholder index. The same null checks as above keep positions
			// aligned; for example, with only description and userId set, description binds at 1
			// and userId at 2.
			int i = 1;
			
			if(vo.getBlacklistId() != null)
				preparedStatement.setInt(i++, vo.getBlacklistId().intValue());
			if(vo.getDescription() != null)
				preparedStatement.setString(i++, vo.getDescription());
			if(vo.getUserId() != null)
				preparedStatement.setInt(i++, vo.getUserId().intValue());
			
			resultSet = preparedStatement.executeQuery();
			while (resultSet.next()) {
				// i is reused as the column index 1 to 4, matching the select list.
				i = 1;
				Blacklist blacklist = new Blacklist();
				blacklist.setBlacklistId(resultSet.getInt(i++));
				blacklist.setDescription(resultSet.getString(i++));
				blacklist.setUserId(resultSet.getInt(i++));
				blacklist.setUserName(resultSet.getString(i++));
				
				resultList.add(blacklist);
			}
		} catch (SQLException e) {
			// Only logged, so the caller receives the rows read before the failure, possibly none.
			Log.LOGGER.error("Exception: "+e.getMessage(), e);
		} finally{
			closeConnection(null, preparedStatement, resultSet, null);			
		}
		
		return resultList;
	}


	/**
	 * True when at least one blacklist row references the user's id. user and its userId must be
	 * non-null, and query errors give false.
	 */
	public boolean isUserInBlacklist(User user) {
		String sql = "select * from users u join blacklist b on b.user_id = u.user_id where u.user_id = ? ";
		boolean inBlacklist = false;
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = this.getConnection();			
			ps = conn.prepareStatement(sql);
			ps.setInt(1, user.getUserId().intValue());
			rs = ps.executeQuery();
			inBlacklist = rs.next();
		}catch(SQLException e){
			Log.LOGGER.error("Exception: "+e.getMessage(), e);
		}catch(DAOException e){
			Log.LOGGER.error("Exception: "+e.getMessage(), e);
		}finally{
			closeConnection(null, ps, rs, null);	
		}
		return inBlacklist;
	}

}
