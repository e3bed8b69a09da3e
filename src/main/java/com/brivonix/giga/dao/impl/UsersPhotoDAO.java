/*
 * Deletes users_photos rows for the UsersPhoto value object by user id, photo id or both; other
 * operations stay with AnnotationDAO.
 */
package com.brivonix.giga.dao.impl;

import com.brivonix.giga.dao.exception.DAOException;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.vo.UsersPhoto;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class UsersPhotoDAO extends AnnotationDAO {

	@Override
	protected Class getClassType() {
		return UsersPhoto.class;
	}

	@Override
	public void delete(Object vo) throws DAOException {
		
		List<Number> parameters = new ArrayList<Number>();
		UsersPhoto photo = (UsersPhoto)vo;		
		// SQL...
		StringBuffer sql = new StringBuffer();		
		// With neither id set, the where clause stays "0 = 0" and matches every users_photos row;
		// this delete has no hand-over to the inherited delete.
		sql.append("delete from users_photos where 0 = 0 ");
		if ( photo.getUserId() != null ) {
			sql.append("and user_id = ? ");
			parameters.add(photo.getUserId());
		}
		if ( photo.getUserPhotoId() != null ) {
			sql.append("and user_photo_id = ? ");
			parameters.add(photo.getUserPhotoId());
		}
		// Delete ...
		PreparedStatement preparedStatement = null;
		try {
			preparedStatement = this.getConnection().prepareStatement(sql.toString());
			for (int i = 0; i < parameters.size(); i++) {
				preparedStatement.setLong((i + 1), parameters.get(i).longValue());
			}
			preparedStatement.executeUpdate();			
		} catch (SQLException e) {
			Log.LOGGER.error("SQL: "+sql.toString());
			Log.LOGGER.error("Exception: "+e.getMessage(), e);
			// Unlike the users_controllers deletes, a failure here is logged and also rethrown as
			// DAOException.
			throw new DAOException(e);
		} finally {
			this.closeConnection(null, preparedStatement, null,null);
		}
	}
	
}
