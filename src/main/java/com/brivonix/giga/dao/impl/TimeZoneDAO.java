/*
 * Checks and updates rows of the timezones table for the Timezone value object, on top of
 * AnnotationDAO. existTimeZone reports a missing id by throwing instead of returning a flag.
 * update rewrites one row with its own nineteen-parameter statement. Both methods get a connection
 * from getConnection, bind integer parameters by position and pass their statement, and any result
 * set, to the inherited closeConnection in a finally block, so cleanup runs whether the SQL
 * succeeds or fails.
 */
package com.brivonix.giga.dao.impl;

import com.brivonix.giga.dao.exception.DAOException;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.vo.Timezone;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class TimeZoneDAO extends AnnotationDAO {

	@Override
	protected Class getClassType() {
		return Timezone.class;
	}

	/**
	 * Exist time zone.
	 * @param timeZoneId time zone id
	 * @throws DAOException
	 */
	public void existTimeZone(Number timeZoneId) throws DAOException {
		
		// Only whether a row comes back matters; the selected column is never read.
		String sql = "select timezone_id from timezones where timezone_id = ?";
        PreparedStatement ps = null;
        ResultSet resultSet = null;
        boolean exist = false;
        try {
            conn = getConnection();
            ps = conn.prepareStatement(sql);
            // The id is narrowed with intValue, so a Long outside int range wraps before it is
            // bound.
            ps.setInt(1, timeZoneId.intValue());             
            resultSet = ps.executeQuery();
            exist = resultSet.next(); 
        } catch (SQLException e) {
            // A SQLException is logged only: exist stays false, so the caller gets the same
            // not-found DAOException as for an absent row.
            Log.LOGGER.error("Exception: "+e.getMessage(), e);
        } finally {
            this.closeConnection(null, ps, resultSet,null);
        }

		// Exist ?
        if(exist == true) {
        	return;
        }else {
			throw new DAOException("TimeZone "+timeZoneId+" not found.");
        }
	}

	@Override
	public void update(Object vo) throws DAOException {
		PreparedStatement preparedStatement = null;
		// Placeholder order: 1 to 3 are name, code and holiday; 4 to 10 are the Sunday-to-Saturday
		// starts; 11 to 17 are the Sunday-to-Saturday ends; 18 is parent_code; 19 is the
		// timezone_id in WHERE. The setter indexes below must follow this order.
		String sql =  "UPDATE timezones "+ 
						" SET name=?, code=?, holiday=?, sunday_start=?, " +
						"monday_start=?, tuesday_start=?, wednesday_start=?, thursday_start=?, friday_start=?,  " +
						" saturday_start=?, sunday_end=?, monday_end=?, tuesday_end=?, " +
						"   wednesday_end=?, thursday_end=?, friday_end=?, saturday_end=?, parent_code=? WHERE timezone_id=?";
		try {
			Timezone tz = (Timezone)vo;
			preparedStatement = getConnection().prepareStatement(sql);						
			preparedStatement.setString(1, tz.getName());
			// Code and timezone id are unboxed without a null check, so they must be set; a null
			// there raises NullPointerException, not DAOException.
			preparedStatement.setInt( 2, tz.getCode().intValue());
			preparedStatement.setBoolean( 3, tz.getHoliday());
			// Each optional boundary writes SQL NULL when absent, so a null getSundayStart leaves
			// sunday_start NULL rather than 0; parent_code at index 18 works the same way.
			if ( tz.getSundayStart() != null ) {
				preparedStatement.setInt( 4, tz.getSundayStart().intValue() );
			}else {
				preparedStatement.setNull( 4, java.sql.Types.NULL );
			}
			if ( tz.getMondayStart() != null ) {
				preparedStatement.setInt( 5, tz.getMondayStart().intValue() );
			}else {
				preparedStatement.setNull( 5, java.sql.Types.NULL );
			}
			if ( tz.getTuesdayStart() != null ) {
				preparedStatement.setInt( 6, tz.getTuesdayStart().intValue() );
			}else {
				preparedStatement.setNull( 6, java.sql.Types.NULL );
			}
			if ( tz.getWednesdayStart() != null ) {
				preparedStatement.setInt( 7, tz.getWednesdayStart().intValue() );
			}else {
				preparedStatement.setNull( 7, java.sql.Types.NULL );
			}
			if ( tz.getThursdayStart() != null ) {
				preparedStatement.setInt( 8, tz.getThursdayStart().intValue() );
			}else {
				preparedStatement.setNull( 8, java.sql.Types.NULL );
			}
			if ( tz.getFridayStart() != null ) {
				preparedStatement.setInt( 9, tz.getFridayStart().intValue() );
			}else {
				preparedStatement.setNull( 9, java.sql.Types.NULL );
			}
			if ( tz.getSaturdayStart() != null ) {
				preparedStatement.setInt(10, tz.getSaturdayStart().intValue() );
			}else {
				preparedStatement.setNull(10, java.sql.Types.NULL );
			}
			if ( tz.getSundayEnd() != null ) {
				preparedStatement.setInt(11, tz.getSundayEnd().intValue() );
			}else {
				preparedStatement.setNull(11, java.sql.Types.NULL );
			}
			if ( tz.getMondayEnd() != null ) {
				preparedStatement.setInt(12, tz.getMondayEnd().intValue() );
			}else {
				preparedStatement.setNull(12, java.sql.Types.NULL );
			}
			if ( tz.getTuesdayEnd() != null ) {
				preparedStatement.setInt(13, tz.getTuesdayEnd().intValue() );
			}else {
				preparedStatement.setNull(13, java.sql.Types.NULL );
			}
			if ( tz.getWednesdayEnd() != null ) {
				preparedStatement.setInt(14, tz.getWednesdayEnd().intValue() );
			}else {
				preparedStatement.setNull(14, java.sql.Types.NULL );
			}
			if ( tz.getThursdayEnd() != null ) {
				preparedStatement.setInt(15, tz.getThursdayEnd().intValue() );
			}else {
				preparedStatement.setNull(15, java.sql.Types.NULL );
			}
			if ( tz.getFridayEnd() != null ) {
				preparedStatement.setInt(16, tz.getFridayEnd().intValue() );
			}else {
				preparedStatement.setNull(16, java.sql.Types.NULL );
			}
			if ( tz.getSaturdayEnd() != null ) {
				preparedStatement.setInt(17, tz.getSaturdayEnd().intValue() );
			}else {
				preparedStatement.setNull(17, java.sql.Types.NULL );
			}
			if ( tz.getParentCode() != null ) {
				preparedStatement.setInt(18, tz.getParentCode().intValue() );
			}else {
				preparedStatement.setNull(18, java.sql.Types.NULL );
			}
			preparedStatement.setInt(19, tz.getTimezoneId().intValue());
			// The affected-row count is discarded, so an id with no row updates nothing and
			// returns normally.
			preparedStatement.executeUpdate(); 
		} catch (SQLException e) {
			// Unlike existTimeZone, update wraps a SQL failure in DAOException and throws it to
			// the caller.
			throw new DAOException("Update timezone fail.",e);
		} finally {
			this.closeConnection(null, preparedStatement, null, null);
		}
	}
	
}
