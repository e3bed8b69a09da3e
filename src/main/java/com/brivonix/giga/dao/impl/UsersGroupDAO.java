/*
 * Reads users shared through a group tree for the UsersGroup value object, on top of
 * AnnotationDAO. listSharedUsers selects the distinct users of every group returned by the
 * database function tree(?) for the given id. It then runs one photo query per user on the same
 * connection and attaches at most one photo. Errors are logged, and the users gathered up to that
 * point are returned.
 */
package com.brivonix.giga.dao.impl;

import com.brivonix.giga.dao.exception.DAOException;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.vo.User;
import com.brivonix.gigautil.vo.UsersGroup;
import com.brivonix.gigautil.vo.UsersPhoto;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class UsersGroupDAO extends AnnotationDAO {

	@Override
	protected Class getClassType() {
		return UsersGroup.class;
	}

	// Lists the users of the group tree rooted at groupId, each with its first photo
	public ArrayList<User> listSharedUsers(int groupId) {
		
		// tree(?) is evaluated by the database; the outer query uses only its group_id column and
		// selects just id, type and name.
		String sql = "select distinct u.user_id, u.type, u.name from users u join users_groups ug on u.user_id = ug.user_id where ug.group_id in (select group_id from tree(?));";
		/**
		 * User compartilhado
		 */
		User user;
		/**
		 * lista de user compartilhado
		 */
		ArrayList<User> users = new ArrayList<>();
        PreparedStatement ps = null, psPhoto = null;
        ResultSet rsPhoto = null;
        ResultSet rs=null;
        
        try {
            conn = this.getConnection();
            ps = conn.prepareStatement(sql);
            ps.setInt( 1, groupId);
            rs=ps.executeQuery();
            while(rs.next()){
            	user = new User();
            	user.setUserId(rs.getInt("user_id"));
            	user.setType(rs.getString("type"));
            	user.setName(rs.getString("name"));
            	
            	String sqlPhoto = "select photo from users_photos where user_id = ?;";
            	
            	// Each user's photo query has its own statement, closed with its result once read;
            	// finally closes the last one if reading it failed.
            	psPhoto = conn.prepareStatement(sqlPhoto);
            	psPhoto.setInt(1, user.getUserId().intValue());
            	rsPhoto = psPhoto.executeQuery();
            	List<UsersPhoto> list = new ArrayList<>();
            	// Only the first photo row is read, so photos holds zero or one entry; the query
            	// has no order by, so which photo comes first is not fixed.
            	if(rsPhoto.next()){
            		UsersPhoto usersPhoto = new UsersPhoto();
            		usersPhoto.setPhoto(rsPhoto.getBytes("photo"));
            		list.add(usersPhoto);
            	}
            	user.setPhotos(list);
            	this.closeConnection(null, psPhoto, rsPhoto,null);
            	users.add(user);	
            }
            // Both exits return the same list; after an error it holds the users completed before
            // it.
            return users;
        } catch (SQLException e) { 
        	Log.LOGGER.error("Exception: "+ e.getMessage(), e);
        } catch (DAOException e) { 
        	Log.LOGGER.error("Exception: "+ e.getMessage(), e);
        } finally {
            this.closeConnection(null, psPhoto, rsPhoto,null);
            this.closeConnection(null, ps, rs,null);
        }
        return users;
		
	}
}
