/*
 * Binds AnnotationDAO to UsersRemoved; only the value class is declared here.
 */
package com.brivonix.giga.dao.impl;

import com.brivonix.gigautil.vo.UsersRemoved;

public class UsersRemovedDAO extends AnnotationDAO {

	@Override
	protected Class getClassType() {
		return UsersRemoved.class ;
	} 
}
