/*
 * Manages hierarchies together with their controller links and the per-user controller access rows
 * built from them. Create and update save the hierarchy through HierarchyDAO, then store its
 * HierarchiesController links marked MODIFIED or CHECKED; update then rebuilds the UsersController
 * rows of the hierarchy's users from their cards, remote controls and each linked controller's
 * model. List fills in a lookup by id with links, grouped controllers and timezones. Each
 * DAOException is caught, flagged on the Package, mapped to a specific message key by checkCause
 * and logged.
 */
package com.brivonix.gigaserver.bean;

import com.brivonix.giga.dao.exception.DAOException;
import com.brivonix.giga.dao.impl.CardDAO;
import com.brivonix.giga.dao.impl.ControlDAO;
import com.brivonix.giga.dao.impl.ControllerDAO;
import com.brivonix.giga.dao.impl.ControllerDoorDAO;
import com.brivonix.giga.dao.impl.HierarchiesControllerDAO;
import com.brivonix.giga.dao.impl.HierarchyDAO;
import com.brivonix.giga.dao.impl.TimeZoneDAO;
import com.brivonix.giga.dao.impl.UserDAO;
import com.brivonix.giga.dao.impl.UsersControllerDAO;
import com.brivonix.gigautil.enumerator.ControllerModelEnum;
import com.brivonix.gigautil.enumerator.HierarchyStatusEnum;
import com.brivonix.gigautil.packages.Package;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.vo.Card;
import com.brivonix.gigautil.vo.Control;
import com.brivonix.gigautil.vo.Controller;
import com.brivonix.gigautil.vo.HierarchiesController;
import com.brivonix.gigautil.vo.Hierarchy;
import com.brivonix.gigautil.vo.Timezone;
import com.brivonix.gigautil.vo.User;
import com.brivonix.gigautil.vo.UsersController;

import java.util.ArrayList;
import java.util.List;

public class HierarchyBean extends CommonBean {

	private HierarchyDAO dao = null;
	private HierarchiesControllerDAO daoHierarchiesController = null;
	private ControllerDoorDAO daoControllerDoor = null;
	private TimeZoneDAO daoTimeZone = null;
	private UserDAO daoUser = null;
	/**
	 * Holds the per-user controller access rows that update deletes and creates again.
	 */
	private UsersControllerDAO daoUserController = null; 
	private ControlDAO _controlDAO = null;
	private CardDAO _cardDAO = null;
	private ControllerDAO _controllerDAO = null;

	public HierarchyBean() {
		dao = new HierarchyDAO();
		daoHierarchiesController = new HierarchiesControllerDAO();
		daoControllerDoor = new ControllerDoorDAO();
		daoTimeZone = new TimeZoneDAO();
		daoUser = new UserDAO();
		daoUserController = new UsersControllerDAO(); 
		_cardDAO = new CardDAO();
		_controlDAO = new ControlDAO();
		_controllerDAO = new ControllerDAO();
	}

	@Override
	public Object create(Object vo) {
		Package response = getInstanceResponse("ipass.hierarchy.create");

		try {
			// The hierarchy is stored first so its id can be copied into each link before the link
			// is saved.
			Hierarchy ret = (Hierarchy) dao.create(vo);
			
			ArrayList<HierarchiesController> hierarchiesControl = ((Hierarchy) vo).getHierarchiesControllers();
			HierarchiesController hc;
			for (int i = 0; i < hierarchiesControl.size(); i++) {
				hc = hierarchiesControl.get(i);
				// Entries in other statuses, such as REMOVED, are not stored; for links marked
				// MODIFIED, CHECKED and REMOVED, two rows are created.
				if (hc.getMoficationStatus().equals(HierarchyStatusEnum.MODIFIED) || hc.getMoficationStatus().equals(HierarchyStatusEnum.CHECKED)) {
					hc.getPk().setHierarchyId(ret.getHierarchyId());
					daoHierarchiesController.create(hierarchiesControl.get(i));
				}
			}
			
			response.setObject(ret);
			return response;
		} catch (DAOException e) {
			this.fillErrorResponse(response);
			checkCause(e, response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}

		return response;
	}

	@Override
	public Object delete(Object vo) {
		Package response = getInstanceResponse("ipass.hierarchy.remove");

		try {
			dao.delete(vo);
		} catch (DAOException e) {
			this.fillErrorResponse(response);
			checkCause(e, response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}

		return response;
	}

	@Override
	public Object list(Object filter) {
		Package response = getInstanceResponse("ipass.hierarchy.list");

		try {
			Hierarchy vo = (Hierarchy) filter;
			List<Hierarchy> l = dao.list(vo);
			// Extra data is loaded only for a lookup by id with at least one hit, and only into
			// the first result; a filter without an id returns the plain DAO list.
			if (vo != null && vo.getHierarchyId() != null && l.size() > 0) {
				HierarchiesController filterHieController = new HierarchiesController(vo.getHierarchyId(), null, null, null);
				l.get(0).setHierarchiesControllers((ArrayList) daoHierarchiesController.list(filterHieController));
				if (vo.getGroupedController() != null) {
					l.get(0).setControllers(daoControllerDoor.listGrouped(vo.getGroupedController()));
				}
				// Timezones are listed with a newly built Timezone as filter, not one tied to this
				// hierarchy.
				l.get(0).setTimeZones((ArrayList) daoTimeZone.list(new Timezone()));
			}
			
			response.setObject(l);
		} catch (DAOException e) {
			this.fillErrorResponse(response);
			checkCause(e, response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}

		return response;
	}

	@Override
	public Object search(Object filter) {
		Package response = getInstanceResponse("ipass.hierarchy.list");

		try {
			response.setObject(dao.search(filter));
		} catch (DAOException e) {
			this.fillErrorResponse(response);
			checkCause(e, response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}

		return response;
	}

	@Override
	public Object update(Object vo) {
		Package response = getInstanceResponse("ipass.hierarchy.update");

		try {
			Hierarchy hierarchy = (Hierarchy) vo;
			dao.update(hierarchy);

			List<HierarchiesController> hcs = hierarchy.getHierarchiesControllers();
			// Works on a copy of the submitted links; the copy, REMOVED entries included, is
			// stored back on the hierarchy and returned.
			ArrayList<HierarchiesController> rethcs = new ArrayList<HierarchiesController>(hcs);
			// Must run before the rows are deleted and rewritten below, so REMOVED links carry the
			// user-controller rows stored for their controller at that point.
			refreshUsersBeforeDelete(rethcs);
			
			HierarchiesController hcFilter = new HierarchiesController();
			hcFilter.getPk().setHierarchyId(hierarchy.getHierarchyId());
			// The filter carries only the hierarchy id, so the DAO deletes the hierarchy's links
			// by that id before they are recreated from the submitted list.
			daoHierarchiesController.delete(hcFilter);

			for (HierarchiesController hc : rethcs) {
				if (hc.getMoficationStatus().equals(HierarchyStatusEnum.MODIFIED) || hc.getMoficationStatus().equals(HierarchyStatusEnum.CHECKED)) {
					hc.getPk().setHierarchyId(hierarchy.getHierarchyId());
					daoHierarchiesController.create(hc);					
				}
			}
			hierarchy.setHierarchiesControllers(rethcs);
			refreshUserByHierarchy(hierarchy);
		
			response.setObject(hierarchy);
			return response;

		} catch (DAOException e) {
			this.fillErrorResponse(response);
			checkCause(e, response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}

		return response;
	}

	/**
	 * For each REMOVED link, loads the UsersController rows matching its controller id, with no
	 * user or hierarchy in the filter, and attaches them to the link so the response carries them.
	 */
	private void refreshUsersBeforeDelete(ArrayList<HierarchiesController> rethcs) throws DAOException {
		for (HierarchiesController hc : rethcs) {
			if (hc.getMoficationStatus().equals(HierarchyStatusEnum.REMOVED)) {
				UsersController uc = new UsersController();
				uc.getPk().setControllerId(hc.getPk().getControllerId().intValue());
				hc.setUsersControllers(daoUserController.list(uc));
			}
		}
	}
	
	/**
	 * For every user listed under this hierarchy, deletes that user's UsersController rows, then
	 * creates rows for each linked controller that the DAO finds, according to its model. MODIFIED
	 * links get new rows created and appended to their usersControllers list, CHECKED links get
	 * them created only, and other statuses create nothing. For example, a user with two cards, an
	 * RFID controller marked MODIFIED and a vehicle controller marked CHECKED with one remote
	 * control gives three created rows, two of them added to the RFID link.
	 */
	private void refreshUserByHierarchy(Hierarchy hierarchy) throws DAOException {
		// Only the second constructor argument, the hierarchy id, is set on the user filter.
		List<Object> listUsers = daoUser.list(new User(null, Integer.valueOf(hierarchy.getHierarchyId().intValue()), null, null, null, null, null, null, null, null, null, null, null, null, null, null, null));
		User u = null;
		UsersController uc = null;
		Controller linkedController = null;
		ArrayList<Controller> controllers = null;
		Controller controller = null;
		List<HierarchiesController> lhc = hierarchy.getHierarchiesControllers();
		for (Object object : listUsers) {
    		u = (User)object;
    		
    		// Cards and remote controls are loaded only for users with an id; they set how many
    		// rows each MIFARE, RFID or vehicle controller gets.
    		if (u.getUserId() != null) {
	    		u.setCards(_cardDAO.list(new Card(null, null, null, u.getUserId(), null, null, null, null)));
	    		u.setRemoteControl(_controlDAO.list(new Control(null, null, u.getUserId(), null, null, null)));
    		}
    		
    		// Runs before any creation for this user, so rows created below are not removed by it.
    		daoUserController.delete(new UsersController(u.getUserId(), null, null, null, null, null, null, null));
    		for (HierarchiesController hc : lhc) {
    			controller = new Controller();
    			controller.setControllerId(hc.getPk().getControllerId());
    			controllers = (ArrayList)_controllerDAO.list(controller);

    			// A link whose controller id finds no controller is skipped for this user.
    			if (controllers != null && controllers.size() > 0) {
		    		linkedController = controllers.get(0);
		    		
		    		if (linkedController.getModel().equals(ControllerModelEnum.MIFARE.getValue()) || linkedController.getModel().equals(ControllerModelEnum.RFID.getValue())) {
		    			// One row per card, with the card id set and no control id; a user with no
		    			// cards gets no row for this controller.
		    			if (u.getCards() != null && u.getCards().size() > 0) {
		    				for (Card card : u.getCards()) {
		    					uc = new UsersController(u.getUserId(), hc.getPk().getControllerId(), hc.getPk().getTimeZoneId(), hc.getAccessDoor(), u.getUserNumber(), card.getCardId(), u.getPassword(), null);
		    					
		    	    			if (hc.getMoficationStatus().equals(HierarchyStatusEnum.MODIFIED)) {
		    	    				daoUserController.create(uc);
		    	    				if (hc.getUsersControllers() == null) {
		    	    					hc.setUsersControllers(new ArrayList<UsersController>());
		    	    				}
		    	    				hc.getUsersControllers().add(uc);
		    	    			}
		    	    			
		    	    			if (hc.getMoficationStatus().equals(HierarchyStatusEnum.CHECKED)) {
		    	    				daoUserController.create(uc);
		    	    			}
		    				}
		    			}
		    		} else if (linkedController.getModel().equals(ControllerModelEnum.VEHICLE.getValue())) {
		    			if (u.getRemoteControl() != null && u.getRemoteControl().size() > 0) {
		    				// One row per remote control, with the control id set and no card id.
		    				for (Control control : u.getRemoteControl()) {
		    					uc = new UsersController(u.getUserId(), hc.getPk().getControllerId(), hc.getPk().getTimeZoneId(), hc.getAccessDoor(), u.getUserNumber(), null, u.getPassword(), control.getControlId());
		    	    			if (hc.getMoficationStatus().equals(HierarchyStatusEnum.MODIFIED)) {
		    	    				daoUserController.create(uc);
		    	    				if (hc.getUsersControllers() == null) {
		    	    					hc.setUsersControllers(new ArrayList<UsersController>());
		    	    				}
		    	    				hc.getUsersControllers().add(uc);
		    	    			}
		    	    			
		    	    			if (hc.getMoficationStatus().equals(HierarchyStatusEnum.CHECKED)) {
		    	    				daoUserController.create(uc);
		    	    			}
		    				}
		    			}
		    		} else {
		    			// Other models get a single row per user with neither card nor control id.
		    			uc = new UsersController(u.getUserId(), hc.getPk().getControllerId(), hc.getPk().getTimeZoneId(), hc.getAccessDoor(), u.getUserNumber(), null, u.getPassword(), null);
						if (hc.getMoficationStatus().equals(HierarchyStatusEnum.MODIFIED)) {
    	    				daoUserController.create(uc);
    	    				if (hc.getUsersControllers() == null) {
    	    					hc.setUsersControllers(new ArrayList<UsersController>());
    	    				}
    	    				hc.getUsersControllers().add(uc);
    	    			}
    	    			
    	    			if (hc.getMoficationStatus().equals(HierarchyStatusEnum.CHECKED)) {
    	    				daoUserController.create(uc);
    	    			}		    			
		    		}
	    		}
    		}
    	}
	}

	@Override
	public Object exist(Object vo) {
		Package response = getInstanceResponse("ipass.hierarchy.exist");
		try {
			Hierarchy hierarchy = (Hierarchy) vo;
			// The DAO result is not read; a missing hierarchy shows up only as a DAOException,
			// which checkCause maps to the removed-table key.
			dao.existHierarchy(hierarchy.getHierarchyId());
		} catch (DAOException e) {
			this.fillErrorResponse(response);
			checkCause(e, response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
		return response;
	}

	/**
	 * Uses the cause's message when present, else the exception's own, and sets at most one key:
	 * the first match among a not-found hierarchy, the users foreign key and the unique-name
	 * constraint, in that order.
	 */
	private void checkCause(DAOException e, Package response) {
		String msg = e.getCause() == null ? e.getMessage() : e.getCause().getMessage();
		if (msg.contains("Hierarchy") && msg.contains("not found")) {
			response.setKeyMsg("ipass.hierarchy.removed.table");
		} else if (msg.contains("fk_users_hierarchies")) {
			response.setKeyMsg("fk_users_hierarchies");
		} else if (msg.contains("uq_hierarchies_name")) {
			response.setKeyMsg("uq_hierarchies_name");
		}
	}
}
