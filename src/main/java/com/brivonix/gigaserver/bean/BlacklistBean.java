/*
 * Maps blacklist requests onto BlackListDAO and returns each result in a Package keyed by the
 * operation. The update path is a batch: the submitted Blacklist carries a list of entries. Each
 * entry's status decides whether it is inserted, deleted or updated. DAO failures turn the
 * response into an error and are logged rather than thrown.
 */
package com.brivonix.gigaserver.bean;

import com.brivonix.giga.dao.exception.DAOException;
import com.brivonix.giga.dao.impl.BlackListDAO;
import com.brivonix.gigautil.enumerator.BlacklistStatusEnum;
import com.brivonix.gigautil.packages.Package;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.vo.Blacklist;

import java.util.List;

public class BlacklistBean extends CommonBean {
	
	private BlackListDAO dao = null;

	public BlacklistBean(){
		this.dao = new BlackListDAO();
	}
	
	@Override
	public Object create(Object objeto) {
		Package response = this.getInstanceResponse("ipass.blacklist.create");
		try {
			response.setObject(this.dao.create(objeto));
		} catch (DAOException e) {
			this.fillErrorResponse(response);
			Log.LOGGER.error("Exception: "+e.getMessage(),e);
		}
		
		return response;
		
	}
	@Override
	public Object update(Object objeto) {
		Package response = this.getInstanceResponse("ipass.blacklist.update");
		try { 
			Blacklist blacklist = (Blacklist)objeto;
			// Entries are applied one by one in list order; if a DAO call throws, earlier entries
			// stay applied and later ones are not processed.
			List<Blacklist> list = blacklist.getListAll();
			for(Blacklist b : list){
				if(b.getStatus().equals(BlacklistStatusEnum.INSERT.getLabel())){
					this.dao.create(b);
				}else if(b.getStatus().equals(BlacklistStatusEnum.DELETE.getLabel())){
					this.dao.delete(b);
				}else if(b.getBlacklistId() != null && !b.isRemove()){
					this.dao.update(b);
				}
			}
			// The whole incoming wrapper is echoed back, not the individual DAO results.
			response.setObject(objeto);
		} catch (DAOException e) {
			this.fillErrorResponse(response);
			Log.LOGGER.error("Exception: "+e.getMessage(),e);
		}
		
		return response;
	}
	@Override
	public Object delete(Object objeto) {
		Package response = this.getInstanceResponse("ipass.blacklist.remove");
		try {
			this.dao.delete(objeto);
			response.setObject(objeto);
		} catch (DAOException e) {
			this.fillErrorResponse(response);
			Log.LOGGER.error("Exception: "+e.getMessage(),e);
		}
		
		return response;
	}
	@Override
	public Object list(Object objeto) {
		Package response = getInstanceResponse("ipass.blacklist.list");
		try {
			response.setObject(this.dao.list(objeto));
		} catch (DAOException e) {
			this.fillErrorResponse(response);
			Log.LOGGER.error(e.getMessage(),e);
		}
		
		return response;
		
	}
	@Override
	public Object search(Object objeto) {
		Package response = getInstanceResponse("ipass.blacklist.list");
		try {
			response.setObject(this.dao.search(objeto));
		} catch (DAOException e) {
			this.fillErrorResponse(response);
			Log.LOGGER.error("Exception: "+e.getMessage(),e);			
		}
		
		return response;
		
	}
	@Override
	public Object exist(Object objeto) {
		// No existence check is offered for blacklists; callers get null instead of a Package.
		return null;
	}

}
