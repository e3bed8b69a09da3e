/*
 * Binds AnnotationDAO to UsersRules; only the value class is declared here.
 */
package com.brivonix.giga.dao.impl;

import com.brivonix.gigautil.vo.UsersRules;

public class UsersRulesDAO extends AnnotationDAO {

	@Override
	protected Class getClassType() {
		return UsersRules.class;
	}
	
}
