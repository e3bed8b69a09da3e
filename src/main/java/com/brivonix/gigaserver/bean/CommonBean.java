/*
 * Base for the beans: declares the six request operations each bean implements and supplies two
 * helpers, getInstanceResponse to start a Package with its key message and fillErrorResponse to
 * mark it failed.
 */
package com.brivonix.gigaserver.bean;

import com.brivonix.giga.connection.ConnectionFactory;
import com.brivonix.giga.connection.ConnectionFactoryException;
import com.brivonix.gigautil.enumerator.TypeResponseEnum;
import com.brivonix.gigautil.packages.Package;

import java.sql.SQLException;

public abstract class CommonBean extends Thread{

	public abstract Object create(Object objeto);

	public abstract Object update(Object objeto);

	public abstract Object delete(Object objeto);

	public abstract Object list(Object objeto);

	public abstract Object search(Object objeto);

	public abstract Object exist(Object objeto);

	public void fillErrorResponse(Package response){
		response.setType(TypeResponseEnum.ERROR);
		try {
			// The database flag is only cleared here, never set to true; a null connection, a
			// closed one or a failure to obtain one all clear it.
			if(ConnectionFactory.getInstance().getConnection() == null
					|| ConnectionFactory.getInstance().getConnection().isClosed()){
				response.setDataBaseConnected(false);
			}
		} catch (ConnectionFactoryException e) {
			response.setDataBaseConnected(false);
		} catch (SQLException e) {
			response.setDataBaseConnected(false);
		}
	}

	protected Package getInstanceResponse(String msg){
		
		Package response = new Package();
		response.setKeyMsg(msg);
	
		return response;
	
	}
}
