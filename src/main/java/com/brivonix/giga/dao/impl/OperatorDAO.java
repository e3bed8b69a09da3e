/*
 * Data access for operators, built on AnnotationDAO, with getClassType reporting Operator to the
 * base class. update and create write an operator row. The other queries read an operator's
 * permitted functions, its type and controller ids, whether it exists, and the e-mails of the
 * operators of a type. Each method gets a connection from the inherited getConnection, keeping it
 * in a local variable or in the inherited conn field, and passes its statement and result set to
 * closeConnection in a finally block. Read helpers log SQL failures and return what they
 * collected, while create, update and updatePasswordAndReturnOperator rethrow them as DAOException
 * with the SQL state.
 */
package com.brivonix.giga.dao.impl;

import com.brivonix.giga.dao.exception.DAOException;
import com.brivonix.gigautil.util.CriptoPwdUtil;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.vo.Function;
import com.brivonix.gigautil.vo.Operator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

public class OperatorDAO extends AnnotationDAO {

	@Override
	protected Class getClassType() {
		return Operator.class;
	}
	
	/**
	 * Recuperando permissões para o menu, no caso de ter level_id, busca por permissões de acordo com level, caso contrário, busca por permissões especiais.
	 * @param operator
	 */
	public void retrieveFunctions(Operator operator){
		// Only one permission source is read: a non-null level id selects the level's functions,
		// and the operator's individual grants are then ignored. When both ids are null, parameter
		// stays null and longValue below throws a NullPointerException, which neither catch
		// handles.
		Number parameter = null;
		
		StringBuffer sql = new StringBuffer();
		sql.append(" select fun.function_id, fun.name from functions fun ");
		
		if(operator.getLevelId() != null){
			sql.append(" join functions_levels lev on lev.function_id = fun.function_id ");
			sql.append(" where lev.level_id = ? ");
			parameter = operator.getLevelId(); 
		}else{
			sql.append(" join operators_functions ope on ope.function_id = fun.function_id ");
			sql.append(" where ope.operator_id = ? ");
			parameter = operator.getOperatorId();
		}

		Connection connection = null;
	    PreparedStatement preparedStatement = null;
	    ResultSet resultSet = null;
	    try {
	        connection = this.getConnection();
	        preparedStatement = connection.prepareStatement(sql.toString());
	        preparedStatement.setLong(1, parameter.longValue());
	        resultSet = preparedStatement.executeQuery();
	        // The list is built locally and assigned only after every row is read, so after a SQL
	        // failure the operator keeps its previous functions.
	        List<Function> functions = new ArrayList<Function>();
	        while (resultSet.next()) {
	        	Function function = new Function();
	        	
	        	function.setFunctionId(resultSet.getLong(1));
	        	function.setName(resultSet.getString(2));
	        	
	        	functions.add(function);
	        }
	        
	        operator.setFunctions(functions);
	        
	    } catch (DAOException e) {
	        Log.LOGGER.error("Exception: " + e.getMessage(), e);
	    } catch (SQLException e) {
	    	Log.LOGGER.error("Exception: " + e.getMessage(), e);
	    } finally {
	        this.closeConnection(null, preparedStatement, resultSet, null);
	    }
	}
	
	/**
	 * Recuperar tipos do operador
	 * @param idOperator
	 * @return Lista de IDs de tipos
	 */
	public ArrayList<Number> retrieveTypes(Number idOperator){
		// Both id lookups share trataResultSet, which binds the operator id to the single
		// placeholder and collects column 1.
		StringBuffer sql = new StringBuffer();
		
		sql.append(" select typ.type_id ");
		sql.append(" from types typ ");
		sql.append(" join operators_types ope on ope.type_id = typ.type_id ");
		sql.append(" where ope.operator_id = ? ");

		return this.trataResultSet(idOperator, sql.toString());
	}
	
	/**
	 * Same shape as retrieveTypes but against operators_controllers; yields controller ids, or an
	 * empty list when the operator has none or the query fails.
	 */
	public ArrayList<Number> retrieveControllers(Number idOperator){
		StringBuffer sql = new StringBuffer();
		
		sql.append(" select con.controller_id ");
		sql.append(" from controllers con ");
		sql.append(" join operators_controllers ope on ope.controller_id = con.controller_id ");
		sql.append(" where ope.operator_id = ? ");

		return this.trataResultSet(idOperator, sql.toString());
	}
	
	/**
	 * Executa a consulta para o operador e retorna os IDs da primeira coluna
	 * @param idOperator ID do operador
	 * @param sql Consulta
	 * @return Lista de IDs
	 */
	private ArrayList<Number> trataResultSet(Number idOperator, String sql){
		// Ids are appended as rows are read, so a failure partway through returns the ids read so
		// far instead of throwing, and callers cannot tell an empty result from a failed query.
		ArrayList<Number> numbers = new ArrayList<Number>();

		Connection connection = null;
	    PreparedStatement preparedStatement = null;
	    ResultSet resultSet = null;
	    try {
	        connection = this.getConnection();
	        preparedStatement = connection.prepareStatement(sql);
	        preparedStatement.setLong(1, idOperator.longValue());
	        resultSet = preparedStatement.executeQuery();
	        while (resultSet.next()) {
	        	Number id = resultSet.getLong(1);
	        	
	        	numbers.add(id);
	        }
	        
	    } catch (DAOException e) {
	        Log.LOGGER.error("Exception: " + e.getMessage(), e);
	    } catch (SQLException e) {
	    	Log.LOGGER.error("Exception: " + e.getMessage(), e);
	    } finally {
	        this.closeConnection(null, preparedStatement, resultSet, null);
	    }

		return numbers;
	}
	
	@Override
	public void update(Object vo) throws DAOException {
		// The ++i counter must follow the placeholder order: six strings, then level_id, then
		// operator_id as parameter 8. The password is bound as given, whereas
		// updatePasswordAndReturnOperator passes it through CriptoPwdUtil.encrypt first.
		Operator op = (Operator) vo;
		
		// An operator sent without a password keeps the one stored.
		String sql = "update operators set user_name = ?, password = coalesce(?, password), description = ?, ";
		sql += "email = ?, cpf = ?, name = ?, level_id = ? ";
		sql += "where operator_id = ?";
		
		PreparedStatement ps = null;
		
		try {
			conn = getConnection();
			
			ps = conn.prepareStatement(sql);
			
			int i = 0;
			
			ps.setString(++i, op.getUserName());
			ps.setString(++i, op.getPassword());
			ps.setString(++i, op.getDescription());
			ps.setString(++i, op.getEmail());
			ps.setString(++i, op.getCpf());
			ps.setString(++i, op.getName());
			
			if(op.getLevelId() != null) {
				ps.setInt(++i, op.getLevelId().intValue());
			}else {
				// A missing level id is written as SQL NULL instead of being dereferenced.
				ps.setNull(++i, Types.INTEGER);
			}

			ps.setInt(++i, op.getOperatorId().intValue());
			
			ps.executeUpdate();
		}catch(SQLException se) {
			throw new DAOException(se.getMessage(), se.getSQLState());
		}finally {
			closeConnection(null, ps, null, null);
		}
	}
	
	@Override
	public Object create(Object vo) throws DAOException {
		// The id is drawn from operators_seq and comes back through returning, which is why the
		// insert runs with executeQuery and reads one row.
		String sql = "insert into operators(operator_id, user_name, password, description, ";
		sql += "email, cpf, name, level_id) ";
		sql += "values(nextval('operators_seq'), ?, ?, ?, ?, ?, ?, ?) returning operator_id";
		
		Operator op = (Operator) vo;
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			conn = this.getConnection();
			
			ps = conn.prepareStatement(sql);
			
			int i = 0;
			
			ps.setString(++i, op.getUserName());
			ps.setString(++i, op.getPassword());
			ps.setString(++i, op.getDescription());
			ps.setString(++i, op.getEmail());
			ps.setString(++i, op.getCpf());
			ps.setString(++i, op.getName());
			
			if(op.getLevelId() != null) {
				ps.setInt(++i, op.getLevelId().intValue());
			}else {
				ps.setNull(++i, Types.INTEGER);
			}

			rs = ps.executeQuery();
			
			if (rs.next()){
				// The generated id is set on the caller's own Operator, which is also the returned
				// object.
				op.setOperatorId(rs.getInt(1));
			}
			
		} catch (SQLException se) {
			throw new DAOException(se.getMessage(), se.getSQLState());
		} finally {
			closeConnection(null, ps, rs, null);
		}
		
		return op;
	}
	
	/**
	 * Returns normally when the row exists and throws DAOException otherwise; a SQLException is
	 * only logged and leaves exist false, so a database failure surfaces as the same not-found
	 * exception.
	 */
	public void existOperator(Number operatorId) throws DAOException {
		String sql = "select operator_id from operators where operator_id = ?";
		PreparedStatement ps = null;
		ResultSet resultSet = null;
		boolean exist = false;
		try {
			conn = getConnection();
			ps = conn.prepareStatement(sql);
			ps.setInt(1, operatorId.intValue());
			resultSet = ps.executeQuery();
			exist = resultSet.next();
		} catch (SQLException e) {
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		} finally {
			closeConnection(null, ps, resultSet, null);
		}
		if(exist){
			return;
		}
		throw new DAOException("Operator " + operatorId + " not found.");
	}
	
	/**
	 * Collects the e-mail of every operator linked to the type; a NULL email adds a null entry,
	 * and a failure leaves the list empty or partial.
	 */
	public List<String> retrieveOperatorsEMailFromType(Number id) {
		List<String> emails = new ArrayList<String>();
		 
		String sql = "select o.email from operators o join operators_types op on o.operator_id = op.operator_id";
		sql += " where op.type_id = ?";
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			conn = this.getConnection();
			
			ps = conn.prepareStatement(sql);
			
			ps.setLong(1, id.longValue());
			
			rs = ps.executeQuery();
			
			while (rs.next()) {
				emails.add(rs.getString(1));
			}
			
		} catch (DAOException e) {
	        Log.LOGGER.error("Exception: " + e.getMessage(), e);
	    } catch (SQLException e) {
	    	Log.LOGGER.error("Exception: " + e.getMessage(), e);
	    } finally {
	        this.closeConnection(null, ps, rs, null);
	    }
		
		return emails;
	}
	
	public Operator updatePasswordAndReturnOperator(Operator op) throws DAOException {
		String sql = "update operators set password = ? where user_name = ? ;";
		// The password is encrypted before the connection is opened, and the row is matched by
		// user name, not by id.
		CriptoPwdUtil pwdUtil = new CriptoPwdUtil();
		String pass = pwdUtil.encrypt(op.getPassword());
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			conn = this.getConnection();
			
			ps = conn.prepareStatement(sql);
			
			ps.setString(1, pass);
			ps.setString(2, op.getUserName());
			
			int updated = ps.executeUpdate();
			
			// Details are reloaded only when exactly one row changed; with zero matches op comes
			// back holding just what the caller passed in.
			if(updated == 1) {
				// Closed here because ps is reassigned, and the finally block closes only the last
				// statement.
				ps.close();
				
				sql = "select name, email, operator_id from operators where user_name = ? ;";
				
				ps = conn.prepareStatement(sql);
				
				ps.setString(1, op.getUserName());
				
				rs = ps.executeQuery();
				
				while(rs.next()) {
					op.setName(rs.getString(1));
					op.setEmail(rs.getString(2));
					op.setOperatorId(rs.getInt(3));
				}
			}
		} catch (SQLException e) {
	    	throw new DAOException(e.getMessage(), e.getSQLState());
	    } finally {
	        this.closeConnection(null, ps, rs, null);
	    }
		
		return op;
	}
}
