/*
 * Converts a Date to a Timestamp and an Object to a Number, returning null when the input is null.
 */
package com.brivonix.giga.dao.util;

import java.sql.Timestamp;
import java.util.Date;

public class ParserUtil {

	public static Timestamp getTimeStamp(Date data){
		Timestamp ret = null;
		if(data != null){
			ret = new Timestamp(data.getTime());
		}
		return ret;
	}
	
	public static Number getNumber(Object obj){
		if(obj != null){
			// Any non-null value that is not a Number throws ClassCastException here.
			return (Number) obj;
		}
		return null;
	}
}
