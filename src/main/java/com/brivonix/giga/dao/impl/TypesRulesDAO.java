/*
 * Binds AnnotationDAO to TypesRules; only the value class is declared here.
 */
package com.brivonix.giga.dao.impl;

import com.brivonix.gigautil.vo.TypesRules;

public class TypesRulesDAO extends AnnotationDAO {

	@Override
	protected Class getClassType() {
		return TypesRules.class ;
	} 
}
