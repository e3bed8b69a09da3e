package com.brivonix.giga.dao.impl;

import com.brivonix.giga.dao.exception.DAOException;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.vo.Function;
import com.brivonix.gigautil.vo.FunctionsLevel;
import com.brivonix.gigautil.vo.FunctionsLevels;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Classe para consumir as informações da tabela functions_levels,
 * que relaciona as funções aos níveis.
 * 
 */
public class FunctionsLevelDAO extends AnnotationDAO {

	/**
	 * Retorna a classe do VO mapeado por este DAO.
	 */
	@Override
	protected Class getClassType() {
		return FunctionsLevel.class;
	}
	
	/**
	 * Lista todas as funções relacionadas com o ID do nivel.
	 * 
	 * @param filter
	 *            Objeto de filtro FunctionLevels
	 * @return Lista de FunctionsLevels com as funções do nível.
	 * @throws DAOException
	 *             Se ocorrer uma exceção não esperada.
	 */
	@Override
	public List list(Object filter) throws DAOException {

		// The filter must be a FunctionsLevels whose pk carries the level id. Any other type fails
		// this cast.
		FunctionsLevels fl = (FunctionsLevels) filter;
		
		List<FunctionsLevels> fls = new ArrayList<FunctionsLevels>();

		String sql = "select f.function_id, f.name, f.description from functions f";
		sql += " inner join functions_levels fl on f.function_id = fl.function_id";
		// Only functions linked to a level present in levels are returned, so an unknown level id
		// gives an empty list.
		sql += " inner join levels l on fl.level_id = l.level_id where l.level_id= ?";

		PreparedStatement ps = null;
		ResultSet resultSet = null;

		try {
			this.conn = this.getConnection();

			ps = this.conn.prepareStatement(sql);
			ps.setInt(1, fl.getPk().getLevelId().intValue());
			resultSet = ps.executeQuery();

			while (resultSet.next()) {
				// Each result holds just the Function; its level is not filled in.
				fls.add(this.extractFunction(resultSet));
			}
		} catch (SQLException e) {
			// Errors are only logged, so the caller gets whatever rows were read before the
			// failure, possibly none.
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		} finally {
			this.closeConnection(null, ps, resultSet, null);
		}

		return fls;
	}

	/**
	 * Retorna o objeto Function.
	 * 
	 * @param rs
	 *            - ResultSet para extrair o dado.
	 * @return o objeto de retorno da query;
	 * @throws SQLException
	 */
	private FunctionsLevels extractFunction(ResultSet rs) throws SQLException {

		Function func = new Function();
		
		// Indexes 1 to 3 follow function_id, name and description in the select.
		int i = 0;
		func.setFunctionId(rs.getInt(++i));
		func.setName(rs.getString(++i));
		func.setDescription(rs.getString(++i));

		FunctionsLevels fl = new FunctionsLevels();
		fl.setFunction(func);

		return fl;
	}
	
	/**
	 * Verifica se a Function está relacionada ao nível passado no banco de dados.
	 * 
	 * @param functionId
	 *            ID da function a ser buscada.
	 * @param levelId
	 *            ID do nível a ser buscado.
	 * @throws DAOException
	 *             Se a relação não existe.
	 */
	public void existFunction(Number functionId, Number levelId) throws DAOException {
		// Both ids must match on the same functions_levels row. As elsewhere, a SQLException
		// surfaces as the not-found exception.
		String sql = "select function_id, level_id from functions_levels where function_id = ? and level_id = ?";

		PreparedStatement ps = null;
		ResultSet resultSet = null;
		boolean exist = false;

		try {
			this.conn = this.getConnection();
			ps = this.conn.prepareStatement(sql);
			ps.setInt(1, functionId.intValue());
			ps.setInt(2, levelId.intValue());
			resultSet = ps.executeQuery();

			exist = resultSet.next();
		} catch (SQLException e) {
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		} finally {
			this.closeConnection(null, ps, resultSet, null);
		}
		
		if (exist) {
			return;
		}
		
		throw new DAOException("Level/Function " + functionId + " - " + levelId + " not found.");

	}

}
