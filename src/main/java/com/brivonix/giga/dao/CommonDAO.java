package com.brivonix.giga.dao;

import com.brivonix.giga.connection.ConnectionFactory;
import com.brivonix.giga.connection.ConnectionFactoryException;
import com.brivonix.giga.dao.exception.DAOException;
import com.brivonix.giga.dao.util.ParserUtil;
import com.brivonix.gigautil.util.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

/**
 * Abstract class to implement connections
 */
public abstract class CommonDAO {
	
	/**
	 * Return OPEN connection to DB
	 * @return
	 * @throws ConnectionFactoryException
	 * @throws DAOException
	 */
	protected Connection getConnection()
			throws ConnectionFactoryException, DAOException {
		// Every DAO shares the single cached connection from the ConnectionFactory singleton.
		return ConnectionFactory.getInstance().getConnection();
	}
	
	/**
	 * Method to close a connection, statement and result Set
	 * @param Connection
	 * @param Statement
	 * @param ResultSet
	 */
	protected void closeConnection(Connection con, Statement st, ResultSet rs, Exception e) {
		if(e!=null){
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
		closeConnection(con, st, rs);
	}
	
	/**
	 * Method to close a connection, statement and result Set
	 * @param con
	 * @param st
	 * @param rs
	 */
	private void closeConnection(Connection con, Statement st, ResultSet rs) {
		if (rs != null) {
			try {
				rs.close();
			} catch (SQLException e) {
				Log.LOGGER.error("SQLException: " + e.getMessage());
			}
		}
		if (st != null) {
			try {
				st.close();
			} catch (SQLException e) {
				Log.LOGGER.error("SQLException: " + e.getMessage());
			}
		}
		if (con != null) {
			try {
				con.close();
			} catch (SQLException e) {
				Log.LOGGER.error("SQLException: " + e.getMessage());
			}
		}
	}

	
	public static boolean isDuplicated(SQLException e) {
		// Decides by text match on the driver message, for example "Duplicate" or "duplicate", not
		// by SQLState.
		if(e.getMessage().indexOf("uplic") >= 0) {
			return true;
		}
		return false;
	}
	
	
	/**
	 * Method for execute a sql insert, update or delete
	 * @param sql String
	 * @param objects of object
	 * @throws SQLException
	 * @throws DAOException
	 */
	protected void execute(String sql, Object[] objects)
			throws SQLException, DAOException {
		
		PreparedStatement stmt = null;
		Connection conn = null;
		try {

			conn = getConnection();

			stmt = conn.prepareStatement(sql);
			// Placeholders are 1-based, so object i goes to parameter i+1.
			for (int i = 0; i < objects.length; i++) {
				if (objects[i] != null) {
					stmt = setParameter(stmt, i, objects[i]);
				} else {
					// Caso seja validate da tabela card (tipo timestamp)
					if(sql.contains("card") && sql.contains("validate")) {
						stmt.setNull(i + 1, Types.TIMESTAMP);
                                        } else {
						stmt.setNull(i + 1, Types.INTEGER);
                                        }
				}
			}
                        Log.LOGGER.debug("SQL : " + sql);
			stmt.execute();
		} catch (ConnectionFactoryException e) {
			Log.LOGGER.error("ConnectionFactoryException: " + e.getMessage());
			throw new DAOException(e.getMessage());
		} catch (SQLException e) {
			Log.LOGGER.error("SQLException: " + sql);
			throw e;
		} finally {
			// Only the statement is closed; the shared connection stays open for reuse.
			closeConnection(null, stmt, null);
		}
	}

	/**
	 * Method for trat an object
	 * @param stmt Statment of prepared
	 * @param i number of position
	 * @param object any object 
	 * @return PreparedStatemnt of prepared
	 */
	private PreparedStatement setParameter(PreparedStatement stmt, int i, Object object)
	throws SQLException {
		
		if (object instanceof Date) {
			// java.util.Date values, including subclasses, are bound as timestamps so that the
			// time part is kept.
			stmt.setTimestamp(i + 1, ParserUtil.getTimeStamp((Date) object));
		} else {
			stmt.setObject(i + 1, object);
		}
		return stmt;
	}

	/**
	 * Construct a string filter to a PreparedStatement 
	 * Sample: "AND field1 = ? AND filed2 = ?"
	 * @param propFilter
	 * @param isLike condition
	 */
	protected String constructFilter(Properties propFilter, boolean isLike){
		return constructFilter(null, propFilter, isLike);
	}
	
	/**
	 * Construct a string filter to a PreparedStatement 
	 * Sample: "AND prefix.field1 = ? AND prefix.filed2 = ?"
	 * @param propFilter
	 * @param isLike condition
	 */
	protected String constructFilter(String pre, Properties propFilter, boolean isLike){
		
		pre = pre == null ? "" : pre;
		
		StringBuilder ret = new StringBuilder();
		
		String comparation = " = ? ";
		String operation = " and ";
		
		if(isLike){
			comparation = " ilike ? ";
		}
		
		// "0=0" lets each filter begin with an operator. An empty or null filter leaves no real
		// condition.
		ret.append(" where 0=0 ");
		
		if(propFilter != null){
			Iterator iter = propFilter.keySet().iterator();
			while (iter.hasNext()) {
				String element = (String) iter.next();
				
				ret.append(operation).append(pre).append(element).append(comparation);
				
				if(isLike){
					// In like mode, the first filter is joined with "and" and the later ones with
					// "or". Because no parentheses are added, this gives "0=0 and a or b".
					operation = " or ";
				}
			}
		}
		
		return ret.toString();
	}
	
	/**
	 * Sets a stement with properties of filter
	 * @param statement
	 * @param propFilter
	 */
	protected void setStatement(PreparedStatement statement, Properties propFilter) throws SQLException{
		int index = 1;
		if(propFilter != null){
			Iterator iter = propFilter.keySet().iterator();
			while (iter.hasNext()) {
				String element = (String) iter.next();
				// Values are bound in keySet iteration order, which must match the order
				// constructFilter used to build the placeholders from the same Properties.
				statement.setObject(index++, propFilter.get(element));
			}
		}
	}

}
