/*
 * Serves level requests by calling LevelDAO and wrapping each result or failure in a Package
 * response tagged with the operation's key. Create and update also store the level's function
 * links through FunctionsLevelDAO, stamping each link with the level's id. Update replaces the
 * links in full: it deletes every link for the level, then inserts the submitted ones. On a
 * DAOException each method marks the response as an error, lets checkCause pick a more specific
 * message key, and logs the exception.
 */
package com.brivonix.gigaserver.bean;

import com.brivonix.giga.dao.exception.DAOException;
import com.brivonix.giga.dao.impl.FunctionsLevelDAO;
import com.brivonix.giga.dao.impl.LevelDAO;
import com.brivonix.gigautil.packages.Package;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.vo.FunctionsLevels;
import com.brivonix.gigautil.vo.Level;

import java.util.ArrayList;
import java.util.List;

public class LevelBean extends CommonBean {
	
	private LevelDAO dao = null;
	private FunctionsLevelDAO daoFunctionsLevel = null;
	
	public LevelBean() {
		dao = new LevelDAO();
		daoFunctionsLevel = new FunctionsLevelDAO();
	}
	
	public Object create(Object vo) {

		Package response = getInstanceResponse("ipass.level.create");

		try {
			// The level is stored first because its returned copy carries the id that the function
			// links must reference.
			Level ret = (Level) dao.create(vo);
			ArrayList<FunctionsLevels> functionsLevels = ((Level)vo).getFunctionsLevel();
			
			for (int i=0; i<functionsLevels.size(); i++){
				FunctionsLevels fl = functionsLevels.get(i);
				// Each link's key gets the id of the stored level, not whatever id the submitted
				// link held.
				fl.getPk().setLevelId(ret.getLevelId());
				daoFunctionsLevel.create(functionsLevels.get(i));
			}
			
			response.setObject(ret);
		} catch (DAOException e) {
			fillErrorResponse(response);
			checkCause(e, response);
			
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}

		return response;
	}

	public Object delete(Object vo) {

		Package response = getInstanceResponse("ipass.level.remove");

		try {
			dao.delete(vo);
		} catch (DAOException e) {
			fillErrorResponse(response);
			checkCause(e, response);
			
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}

		return response;
	}

	@SuppressWarnings("unchecked")
	public Object list(Object filter) {

		Package response = getInstanceResponse("ipass.level.list");

		try {
			Level vo = (Level) filter;
			List<Level> l = (List<Level>) dao.list(vo);
			response.setObject(l);
		} catch (DAOException e) {
			fillErrorResponse(response);
			checkCause(e, response);
			
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}

		return response;
	}

	public Object search(Object filter) {

		Package response = getInstanceResponse("ipass.level.search");

		try {
			response.setObject(dao.search(filter));
		} catch (DAOException e) {
			fillErrorResponse(response);
			checkCause(e, response);
			
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}

		return response;
	}

	public Object update(Object vo) {
		Package response = getInstanceResponse("ipass.level.update");
		try {
			Level level = (Level)vo;
			dao.update(level);
			
			/*
			 * Remove-adiciona funcoes conforme foram enviadas
			 */
			FunctionsLevels flFilter = new FunctionsLevels();
			// The filter holds only the level id, so the delete targets the links of this one
			// level.
			flFilter.getPk().setLevelId(level.getLevelId());
			daoFunctionsLevel.delete(flFilter);
			
			// The submitted list is the complete new set of links, so an empty list leaves the
			// level with no links.
			List<FunctionsLevels> fls = level.getFunctionsLevel();
			ArrayList<FunctionsLevels> retfls = new ArrayList<FunctionsLevels>();
			
			for (FunctionsLevels fl : fls) {
				fl.getPk().setLevelId(level.getLevelId());
				daoFunctionsLevel.create(fl);
				retfls.add(fl);
			}
			
			// The returned level carries the recreated links, each now stamped with the level id.
			level.setFunctionsLevel(retfls);
			response.setObject(level);
		} catch (DAOException e) {
			fillErrorResponse(response);
			checkCause(e, response);
			
			Log.LOGGER.error("DAOException :" + e.getMessage(), e);
		}
		return response;
	}

	public Object exist(Object vo) {
		Package response = getInstanceResponse("ipass.level.exist");
		try {
			Level level = (Level)vo;
			// The DAO result is discarded, so callers learn the answer only from whether the
			// response was marked as an error.
			dao.existLevel(level.getLevelId());
		} catch (DAOException e) {
			fillErrorResponse(response);
			checkCause(e, response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
		
		return response;
	}
	
	/**
	 * Picks a message key from the text of the exception's cause, or of the exception itself when
	 * it has no cause. The tests run in order and the first match wins. For example, a message
	 * containing uq_levels_name sets the key "uq_levels_name". If no fragment matches, the key is
	 * left as it was set before.
	 */
	private void checkCause(DAOException e, Package response) {
		
		String msg;
		
		if (e.getCause() == null)
			msg = e.getMessage();
		else
			msg = e.getCause().getMessage();
		
		if (msg.contains("Level") && msg.contains("not found")) {
			response.setKeyMsg("ipass.level.removed.table");
		} else if (msg.contains("uq_levels_name")){
			response.setKeyMsg("uq_levels_name");
		} else if (msg.contains("fk_operators_levels")){
			response.setKeyMsg("fk_operators_levels");
		} 
	}
}
