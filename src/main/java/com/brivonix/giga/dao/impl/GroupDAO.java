package com.brivonix.giga.dao.impl;

import com.brivonix.giga.dao.exception.DAOException;
import com.brivonix.giga.dao.util.ParserUtil;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.vo.Group;

import java.lang.reflect.InvocationTargetException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Classe para consumir as informações da tabela groups.
 * 
 */
public class GroupDAO extends AnnotationDAO {

	/**
	 * Retorna a classe do VO mapeado por este DAO.
	 */
	@Override
	protected Class getClassType() {
		return Group.class;
	}
	
	/**
	 * Lista os grupos a partir do campo de filtro, especificamente para as
	 * telas de gerenciamento.
	 * 
	 * @param filter
	 *            Campo com os filtros.
	 * @return A lista de DTO.
	 * @throws DAOException
	 *             Se ocorrer alguma exceção.
	 */
	@Override
	public List list(Object filter) throws DAOException {

		this.start(filter);	
		
		// The left join keeps groups without a parent. For those groups, gp.name, the fifth
		// column, is null.
		String sql = " select g.group_id, g.name, g.description, g.parent_id, gp.name from groups g ";
		sql += " left join groups gp on (g.parent_id = gp.group_id ) ";
		
		// constroi o filtro se existir
		Properties propFilter = null;
		try {
			propFilter = this.getPropertyToField(filter);
			// Filter fields take the "g." alias, so they refer to the group itself and not to the
			// gp parent join. Reflection errors are logged and the query then runs without the
			// filter.
			sql += this.constructFilter("g.", propFilter, false);
		} catch (IllegalAccessException e) {
			Log.LOGGER.error("IllegalAccessException: " + e.getMessage(), e);
		} catch (InvocationTargetException e) {
			Log.LOGGER.error("InvocationTargetException: " + e.getMessage(), e);
		} catch (NoSuchMethodException e) {
			Log.LOGGER.error("NoSuchMethodException: " + e.getMessage(), e);
		}

		// faz a consulta
		return super.executeList(sql, filter);
	}

	/**
	 * Busca os campos a partir do campo de filtro,
	 * especificamente para as telas de gerenciamento.
	 * 
	 * @param filter
	 *            Campo com os filtros.
	 * @return A lista de DTO.
	 * @throws DAOException
	 *             Se ocorrer alguma exceção.
	 */
	@Override
	public List search(Object filter) throws DAOException {

		this.start(filter);	
		
		String sql = " select g.group_id, g.name, g.description, g.parent_id, gp.name from groups g ";
		sql += " left join groups gp on (g.parent_id = gp.group_id ) ";
		
		// constroi o filtro se existir
		Properties propFilter = null;
		try {
			propFilter = this.getPropertyToField(filter);
			// The parent-name clause below is joined with OR, so it widens the match instead of
			// narrowing it. As a LIKE pattern, any % or _ in the name acts as a wildcard.
			sql += this.constructFilter("g.", propFilter, true);
			// aspas simples escapadas para o literal SQL
			if (filter != null && ((Group)filter).getParentName() != null && !((Group)filter).getParentName().isEmpty())
				sql += " or gp.name like '"+((Group)filter).getParentName().replace("'", "''")+"'";
		} catch (IllegalAccessException e) {
			Log.LOGGER.error("IllegalAccessException: " + e.getMessage(), e);
		} catch (InvocationTargetException e) {
			Log.LOGGER.error("InvocationTargetException: " + e.getMessage(), e);
		} catch (NoSuchMethodException e) {
			Log.LOGGER.error("NoSuchMethodException: " + e.getMessage(), e);
		}

		// faz a consulta
		return super.executeList(sql, filter);
	}
	
	/**
	 * Retorna uma objeto para cada linha do ResultSet.
	 * 
	 * @param result
	 *            - ResultSet para extrair o dado.
	 * @return o objeto de retorno da query;
	 * @throws SQLException
	 *             , DAOException
	 */
	@Override
	protected Object getValueFromResultSet(ResultSet result) throws DAOException, SQLException {
		Group vo = new Group();

		vo.setGroupId(result.getInt(1));
		vo.setName(result.getString(2));
		vo.setDescription(result.getString(3));
		// getObject keeps a NULL parent_id apart from 0, which is what getInt would return.
		vo.setParentId(ParserUtil.getNumber(result.getObject(4)));
		vo.setParentName(result.getString(5));

		return vo;
	}
	
	/**
	 * Lista os grupos a partir do id do usuario passado.
	 * 
	 * @param userId
	 *            ID do usuário.
	 * @return lista de grupos.
	 * @throws DAOException
	 *             Se ocorrer alguma exceção.
	 */
	public List<Group> listByUserId(Number userId) throws DAOException {

		// start() and executeList get an empty Group, never a caller filter.
		this.start(new Group());	
		
		String sql = " select g.group_id, g.name, g.description, g.parent_id, gp.name ";
		sql += " from groups g ";
		sql += " join users_groups ug on (ug.group_id = g.group_id) ";
		sql += " left join groups gp on (g.parent_id = gp.group_id ) ";
		// "0 = 0" lets the user condition follow as a plain "and" clause. userId goes in as a long
		// literal, and a null userId throws NullPointerException.
		sql += " where 0 = 0 and user_id = " + userId.longValue();
		
		List<Group> groups = new ArrayList<Group>();

		try {
			groups = (List<Group>)super.executeList(sql, new Group());
		} catch (DAOException e) {
			Log.LOGGER.error("DAOException: " + e.getMessage(), e);
			throw e;
		}

		return groups;
	}

	/**
	 * Atualiza o objeto na tabela groups.
	 */
	@Override
	public void update (Object vo) throws DAOException {
		
		// Name, description and parent are always written together. i tracks the placeholder
		// position, so the set calls must keep the order of the SQL.
		Group group = (Group) vo;
		int i = 0;
				
		String sql = "update groups set name = ?, description = ?, parent_id = ? where group_id = ?";
		PreparedStatement ps = null;
		
		try {
			this.conn = this.getConnection();

			ps = this.conn.prepareStatement(sql);
			
			ps.setString(++i, group.getName());
			ps.setString(++i, group.getDescription());
			// A null parent is stored as SQL NULL, which the left join in list() and search()
			// reads back as a group without a parent name.
			if (group.getParentId() != null)
				ps.setInt(++i, group.getParentId().intValue());
			else
				ps.setNull(++i, Types.INTEGER);
	
			ps.setInt(++i, group.getGroupId().intValue());
			
			ps.execute();
		} catch (SQLException e) {			
			// Only the SQL text is logged here; the SQLException itself travels inside the
			// DAOException.
			Log.LOGGER.error("SQL: " + sql);
			throw new DAOException(e);
		}finally{
			this.closeConnection(null, ps, null, null);
		}
		
	}
	
	/**
	 * Verifica se o grupo com o ID passado existe ou não no banco de dados.
	 * 
	 * @param groupId
	 *            ID do grupo a ser buscado.
	 * @throws DAOException
	 *             Se o group não existe.
	 */
	public void existGroup(Number groupId) throws DAOException {
		String sql = "select group_id from groups where group_id = ?";

		PreparedStatement ps = null;
		ResultSet resultSet = null;
		boolean exist = false;

		try {
			// A SQLException is only logged and leaves exist false, so a failed query also throws
			// the not-found DAOException.
			this.conn = this.getConnection();
			ps = this.conn.prepareStatement(sql);
			ps.setInt(1, groupId.intValue());
			resultSet = ps.executeQuery();

			exist = resultSet.next();
		} catch (SQLException e) {
			Log.LOGGER.error("SQL: " + sql);
			Log.LOGGER.error("SQLException: " + e.getMessage(), e);
		} finally {
			this.closeConnection(null, ps, resultSet, null);
		}
		
		if (exist) {
			return;
		}
		
		throw new DAOException("Group " + groupId + " not found.");

	}

}
