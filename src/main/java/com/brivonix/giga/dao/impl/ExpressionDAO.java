package com.brivonix.giga.dao.impl;

import com.brivonix.gigautil.vo.Expression;

/**
 * Classe para consumir as informações das expressões.
 * 
 */
public class ExpressionDAO extends AnnotationDAO {

	/**
	 * Retorna a classe do VO mapeado por este DAO.
	 */
	@Override
	protected Class getClassType() {
		// All other operations are inherited from AnnotationDAO and driven by this VO class.
		return Expression.class;
	}

}
