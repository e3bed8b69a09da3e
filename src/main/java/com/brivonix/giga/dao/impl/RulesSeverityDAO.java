/*
 * An AnnotationDAO subclass with an empty constructor that reports RulesSeverity as its type.
 */
package com.brivonix.giga.dao.impl;

import com.brivonix.gigautil.vo.RulesSeverity;

public class RulesSeverityDAO extends AnnotationDAO{

    public RulesSeverityDAO() {
    }

    @Override
    protected Class getClassType() {
        return RulesSeverity.class;
    }
}
