/*
 * Binds GroupsRules to inherited AnnotationDAO behaviour through getClassType.
 */
package com.brivonix.giga.dao.impl;

import com.brivonix.gigautil.vo.GroupsRules;

public class GroupsRulesDAO extends AnnotationDAO {
	
	@Override
	protected Class getClassType() {
		return GroupsRules.class;
	}
}
