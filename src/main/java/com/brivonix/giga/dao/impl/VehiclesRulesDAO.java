/*
 * Binds the inherited AnnotationDAO operations to VehiclesRules, adding nothing else.
 */
package com.brivonix.giga.dao.impl;

import com.brivonix.gigautil.vo.VehiclesRules;

public class VehiclesRulesDAO extends AnnotationDAO {
    protected Class getClassType() {
        return VehiclesRules.class;
    }

}
