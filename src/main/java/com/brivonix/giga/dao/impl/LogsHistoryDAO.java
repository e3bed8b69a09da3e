/*
 * Ties LogsHistory to inherited AnnotationDAO operations through getClassType, adding nothing
 * else.
 */
package com.brivonix.giga.dao.impl;

import com.brivonix.gigautil.vo.LogsHistory;

public class LogsHistoryDAO extends AnnotationDAO {
    @Override
    protected Class getClassType() {
        return LogsHistory.class;
    }
    
}
