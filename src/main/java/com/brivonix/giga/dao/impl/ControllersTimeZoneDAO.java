package com.brivonix.giga.dao.impl;

import com.brivonix.gigautil.vo.ControllersTimezone;

/**
 * Classe para consumir as informações dos fusos horários das controladoras.
 * 
 */
public class ControllersTimeZoneDAO extends AnnotationDAO {

	/**
	 * Retorna a classe do VO mapeado por este DAO.
	 */
	@Override
	protected Class getClassType() {
		// All other operations are inherited from AnnotationDAO and driven by this VO class.
		return ControllersTimezone.class;
	}

}
