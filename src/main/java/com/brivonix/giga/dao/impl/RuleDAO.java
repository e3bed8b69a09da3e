/*
 * A DAO whose only own member reports Rule as its class type.
 */
package com.brivonix.giga.dao.impl;

import com.brivonix.gigautil.vo.Rule;

public class RuleDAO extends AnnotationDAO{

    public RuleDAO() {
        super();
    }

    @Override
    protected Class getClassType() {
        return Rule.class;
    }
}
