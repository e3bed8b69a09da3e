package com.brivonix.giga.dao.impl;

import com.brivonix.gigautil.vo.DoorsRules;

/**
 * Classe para consumir as informações das regras das portas.
 * 
 * 
 */
public class DoorsRulesDAO extends AnnotationDAO {

	/**
	 * Retorna a classe do VO mapeado por este DAO.
	 */
	@Override
	protected Class getClassType() {
		// All other operations are inherited from AnnotationDAO and driven by this VO class.
		return DoorsRules.class;
	}

}
