package com.brivonix.giga.dao.impl;

import com.brivonix.gigautil.vo.Fingerprint;

/**
 * Classe para consumir as informações das impressões digitais.
 * 
 */
public class FingerPrintDAO extends  AnnotationDAO{


	/**
	 * Retorna a classe do VO mapeado por este DAO.
	 */
	@Override
	protected Class getClassType() {
		// All other operations are inherited from AnnotationDAO and driven by this VO class.
		return Fingerprint.class;
	}

}
