/*
 * Ties OnlineMonitoring to inherited AnnotationDAO operations through getClassType, adding nothing
 * more.
 */
package com.brivonix.giga.dao.impl;

import com.brivonix.gigautil.vo.OnlineMonitoring;

public class OnlineMonitoringDAO extends AnnotationDAO {
    @Override
    protected Class getClassType() {
        return OnlineMonitoring.class;
    }
}
