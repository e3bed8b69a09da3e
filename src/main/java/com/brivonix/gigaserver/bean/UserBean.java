/*
 * Manages the users of an access-control server and everything attached to them: groups, photos,
 * cards, remote controls, vehicles, fingerprints, a custom hierarchy per user, and the
 * per-controller access rows built from that hierarchy. Each public operation wraps DAO calls and
 * returns a response package. The package carries either the result or an error set by
 * fillErrorResponse, with a message key that checkCause picks from the exception text. create and
 * update write the user row first, then its child rows, and last rebuild the user-controller rows
 * through createUsersControllers, which reads the cards, controls and fingerprints just saved.
 * list loads one user in full when the filter matches exactly one user, along with the catalogues
 * an editing form needs. The remaining public methods answer checks made at a door: password,
 * access mode, time window and holiday.
 */
package com.brivonix.gigaserver.bean;

import com.brivonix.giga.dao.exception.DAOException;
import com.brivonix.giga.dao.impl.BlackListDAO;
import com.brivonix.giga.dao.impl.CardDAO;
import com.brivonix.giga.dao.impl.ControlDAO;
import com.brivonix.giga.dao.impl.ControllerDAO;
import com.brivonix.giga.dao.impl.ControllerDoorDAO;
import com.brivonix.giga.dao.impl.FingerPrintDAO;
import com.brivonix.giga.dao.impl.GroupDAO;
import com.brivonix.giga.dao.impl.HierarchiesControllerDAO;
import com.brivonix.giga.dao.impl.HierarchyDAO;
import com.brivonix.giga.dao.impl.HolidayDAO;
import com.brivonix.giga.dao.impl.TimeZoneDAO;
import com.brivonix.giga.dao.impl.UserDAO;
import com.brivonix.giga.dao.impl.UsersControllerDAO;
import com.brivonix.giga.dao.impl.UsersGroupDAO;
import com.brivonix.giga.dao.impl.UsersPhotoDAO;
import com.brivonix.giga.dao.impl.VehicleDAO;
import com.brivonix.giga.dao.impl.VehiclesGroupDAO;
import com.brivonix.giga.dao.impl.VehiclesPhotoDAO;
import com.brivonix.giga.dao.impl.VisitDAO;
import com.brivonix.gigautil.enumerator.ControllerModelEnum;
import com.brivonix.gigautil.util.ByteUtil;
import com.brivonix.gigautil.util.CriptoPwdUtil;
import com.brivonix.gigautil.util.HierarchyUtil;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.vo.Card;
import com.brivonix.gigautil.vo.Control;
import com.brivonix.gigautil.vo.Controller;
import com.brivonix.gigautil.vo.Fingerprint;
import com.brivonix.gigautil.vo.Group;
import com.brivonix.gigautil.vo.HierarchiesController;
import com.brivonix.gigautil.vo.Hierarchy;
import com.brivonix.gigautil.vo.Holiday;
import com.brivonix.gigautil.vo.Timezone;
import com.brivonix.gigautil.vo.User;
import com.brivonix.gigautil.vo.UsersController;
import com.brivonix.gigautil.vo.UsersGroup;
import com.brivonix.gigautil.vo.UsersPhoto;
import com.brivonix.gigautil.vo.Vehicle;
import com.brivonix.gigautil.vo.VehiclesGroup;
import com.brivonix.gigautil.vo.VehiclesPhoto;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Keeps no per-request state; its fields are only the DAO instances it calls, and every operation
 * builds its own response package.
 */
public class UserBean extends CommonBean {

	private UserDAO dao = new UserDAO();
	private GroupDAO groupDao = new GroupDAO();
	private UsersGroupDAO userGroupDao = new UsersGroupDAO();
	private CardDAO cardDao = new CardDAO();
	private HierarchyDAO hieDao = new HierarchyDAO();
	private VehicleDAO vehicleDao = new VehicleDAO();
	private ControlDAO controlDao = new ControlDAO();
	private UsersPhotoDAO userPhotoDao = new UsersPhotoDAO();
	private VehiclesGroupDAO vehicleGroupsDao = new VehiclesGroupDAO();
	private VehiclesPhotoDAO vehiclePhotosDao = new VehiclesPhotoDAO();
	private UsersControllerDAO userControllerDAO = new UsersControllerDAO();
	private ControllerDoorDAO controllerDoorDAO = new ControllerDoorDAO();
	private TimeZoneDAO timeZoneDAO = new TimeZoneDAO();
	private VisitDAO visitDao = new VisitDAO();
	private HierarchiesControllerDAO hierarchiesControllerDAO = new HierarchiesControllerDAO();
	private ControllerDAO controllerDAO = new ControllerDAO();
	private BlackListDAO blackListDAO = new BlackListDAO();
	private FingerPrintDAO fingerPrintDAO = new FingerPrintDAO();
	/**
	 * Set in the constructor; isHolidayToday is the only method that uses it.
	 */
	private HolidayDAO _holidayDAO  = null;
	
	public UserBean() {
		_holidayDAO = new HolidayDAO();
	}

	@Override
	public Object create(final Object vo) {
		final com.brivonix.gigautil.packages.Package response = getInstanceResponse("ipass.user.create");
		User ret = null;
		User u = (User) vo;
		try {
			// Controller links with no hierarchy make a new custom hierarchy named from the user's
			// name. Each link is pointed at it, so the user row is inserted already carrying that
			// hierarchy id.
			if (u.getHierarchiesControllers() != null && u.getHierarchiesControllers().size() > 0 && u.getHierarchieId() == null) {
				Hierarchy hierarchy = new Hierarchy();
				hierarchy.setName(HierarchyUtil.generateName(u.getName()));
				hierarchy.setCustom(true);
				hierarchy = (Hierarchy) hieDao.create(hierarchy);
				u.setHierarchieId(hierarchy.getHierarchyId());
				if (u.getHierarchies() == null) {
					u.setHierarchies(new ArrayList<Hierarchy>());
				}
				u.getHierarchies().add(hierarchy);
				for (HierarchiesController hc : u.getHierarchiesControllers()) {
					hc.getPk().setHierarchyId(hierarchy.getHierarchyId());
					hierarchiesControllerDAO.create(hc);
				}
			}
			// The stored user returned here supplies the id that every child row below is keyed
			// on.
			ret = (User) dao.create(u);
			if (u.getGroups() != null) {
				for (Group el : u.getGroups()) {
					UsersGroup ug = new UsersGroup(ret.getUserId(), el.getGroupId());
					userGroupDao.create(ug);
				}
			}
			if (u.getPhotos() != null) {
				for (UsersPhoto el : u.getPhotos()) {
					el.setUserId(ret.getUserId());
					userPhotoDao.create(el);
				}
			}
			if (u.getRemoteControl() != null) {
				for (Control el : u.getRemoteControl()) {
					// Entries flagged for removal are skipped, because on create nothing exists
					// yet to delete.
					if (!el.isRemove()) {
						el.setUserId(ret.getUserId());
						controlDao.create(el);
					}
				}
			}
			if (u.getCards() != null) {
				for (Card el : u.getCards()) {
					if (!el.isRemove()) {
						el.setUserId(ret.getUserId());
						cardDao.create(el);
					}
				}
			}
			
			// Cards and controls were inserted above, so the lookups below copy their ids into
			// each vehicle.
			if (u.getVehicles() != null && u.getVehicles().size() > 0) {
				List<Group> vehiclesGroups = null;
				List<VehiclesPhoto> vehiclesPhotos = null;
				for (Vehicle el : u.getVehicles()) {
					el.setUserId(ret.getUserId());

					setCardIdToVehicle(u, el);
					setControlIdToVehicle(u, el);

					// Groups and photos are read from the vehicle the DAO returns, and are
					// inserted under its generated id.
					el = (Vehicle) vehicleDao.create(el);
					vehiclesGroups = el.getVehicleGroups();
					vehiclesPhotos = el.getPhotos();
					
					createGroupsVehicle(vehiclesGroups, el);
					createPhotosVehicle(vehiclesPhotos, el);
				}
			}
			if (u.getFingerPrints() != null) {
				for (Fingerprint f : u.getFingerPrints()) {
					if (!f.isRemove()) {
						f.setUserId(u.getUserId());
						fingerPrintDAO.create(f);
					}
				}
			}
			// Runs last so that the cards, controls and fingerprints created above can feed the
			// controller rows.
			createUsersControllers(ret);
			response.setObject(ret);
		} catch (DAOException e) {
			if (ret != null && ret.getUserId() != null) {
				try {
					dao.delete(ret);
				} catch (DAOException e1) {
					Log.LOGGER.error("Exception: " + e.getMessage(), e);
				}
			}
			// This id may have been created earlier in this call or supplied by the caller;
			// deleteCustom is called in either case.
			if (u.getHierarchieId() != null) {
				try {
					hieDao.deleteCustom(u.getHierarchieId());
				} catch (DAOException e1) {
					Log.LOGGER.error("Exception: " + e.getMessage(), e);
				}
			}
			// checkCause may then replace the generic error key with a more specific one.
			fillErrorResponse(response);
			checkCause(e, response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
		return response;
	}

	/**
	 * Inserts each photo under the vehicle's id; a null list writes nothing.
	 */
	private void createPhotosVehicle(List<VehiclesPhoto> vehiclesPhotos, Vehicle el) throws DAOException {
		if (vehiclesPhotos != null) {
			for (VehiclesPhoto photo : vehiclesPhotos) {
				photo.setVehicleId(el.getVehicleId());
				vehiclePhotosDao.create(photo);
			}
		}
	}

	/**
	 * Writes one VehiclesGroup row per group, pairing the vehicle id with each group id.
	 */
	private void createGroupsVehicle(List<Group> vehiclesGroups, Vehicle el) throws DAOException {
		if (vehiclesGroups != null) {
			for (Group group : vehiclesGroups) {
				vehicleGroupsDao.create(new VehiclesGroup(el.getVehicleId(), group.getGroupId()));
			}
		}
	}

	/**
	 * Finds the vehicle's card in the user's card list with indexOf, which relies on Card.equals,
	 * and copies that entry's id. With no match the card id is cleared; a vehicle with no card
	 * keeps its card id untouched. The user's card list must be non-null whenever the vehicle has
	 * a card.
	 */
	private void setCardIdToVehicle(User u, Vehicle el) {
		int indexCard = -1;
		if (el.getCard() != null) {
			indexCard = u.getCards().indexOf(el.getCard());
			if (indexCard != -1) {
				el.setCardId(u.getCards().get(indexCard).getCardId());
			} else {
				el.setCardId(null);
			}
		}
	}

	/**
	 * Same lookup as setCardIdToVehicle, run against the user's remote-control list.
	 */
	private void setControlIdToVehicle(User u, Vehicle el) {
		int indexControl = -1;
		if (el.getControl() != null) {
			indexControl = u.getRemoteControl().indexOf(el.getControl());
			if (indexControl != -1) {
				el.setControlId(u.getRemoteControl().get(indexControl).getControlId());
			} else {
				el.setControlId(null);
			}
		}
	}

	@Override
	public Object delete(final Object vo) {
		final com.brivonix.gigautil.packages.Package response = getInstanceResponse("ipass.user.remove");
		response.setObject(vo);
		try {
			User user = (User) vo;
			if (user.isVisit()) {
				visitDao.deleteUserVisit(user);
			}
			dao.delete(vo);
			if (user.getHierarchieId() != null) {
				hieDao.deleteCustom(user.getHierarchieId());
			}
		} catch (DAOException e) {
			fillErrorResponse(response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		} catch (SQLException e) {
			fillErrorResponse(response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
		return response;
	}

	@Override
	public Object list(final Object filter) {
		final com.brivonix.gigautil.packages.Package response = getInstanceResponse("ipass.user.list");
		try {
			User u = (User) filter;
			List<User> users = dao.list(u);
			// A filter without an id that still matches one row adopts that row's id, so the next
			// block loads its details.
			if (users != null && users.size() == 1 && u.getUserId() == null) {
				u.setUserId(users.get(0).getUserId());
			}
			if (users != null && users.size() == 1 && u.getUserId() != null) {
				users.get(0).setGroups(groupDao.listByUserId(u.getUserId()));
				users.get(0).setVehicles(listByUserId(u.getUserId()));
				users.get(0).setCards(cardDao.list(new Card(null, null, null, u.getUserId(), null, null, null, null)));
				users.get(0).setPhotos(userPhotoDao.list(new UsersPhoto(null, null, u.getUserId())));
				users.get(0).setRemoteControl(controlDao.list(new Control(null, null, u.getUserId(), null, null, null)));
				users.get(0).setUsersControllers(userControllerDAO.list(new UsersController(u.getUserId(), null, null, null, null, null, null, null)));
				users.get(0).setFingerPrints(fingerPrintDAO.list(new Fingerprint(null, null, null, null, u.getUserId())));
				u = users.get(0);
			} else {
				u.setGroups(new ArrayList<Group>());
				u.setVehicles(new ArrayList<Vehicle>());
				u.setFingerPrints(new ArrayList<Fingerprint>());
			}
			// Remembers the hierarchy as loaded, so update can compare it with the one sent back.
			u.setOldHierarchieId(u.getHierarchieId());
			u.setAllGroups(groupDao.list(new Group()));
			u.setHierarchies(hieDao.list(new Hierarchy()));
			u.setTimeZonesAll(timeZoneDAO.list(new Timezone()));
			u.setControllersDoorsAll((ArrayList<Controller>) controllerDoorDAO.listGrouped(new Controller()));

			// Each controller door gets the first time zone as its default plus the whole list.
			// The block is skipped when there are no time zones, so get(0) cannot fail.
			if(u.getTimeZonesAll().size() > 0){
				for (Controller c : u.getControllersDoorsAll()) {
					c.setTimeZone(u.getTimeZonesAll().get(0));
					c.setTimeZones(u.getTimeZonesAll());
				}
			}
		
			// Every result is flagged for visit and blacklist status and gets its controller rows
			// and the hierarchy list reloaded.
			for (User user : users) {
				user.setVisit(visitDao.isUserVisit(user));
				user.setBlacklist(blackListDAO.isUserInBlacklist(user));
				user.setUsersControllers(userControllerDAO.list(new UsersController(user.getUserId(), null, null, null, null, null, null, null)));
				user.setHierarchies(hieDao.list(new Hierarchy()));
			}
			// Replaces the results with u alone and gives it the next free user number; for
			// example, with numbers 1, 2 and 4 in use it gets 3. This happens even when u is a
			// loaded user that already had a number.
			if (u.isUnionOtherData()) {
				users.clear();
				u.setUserNumber(nextUserNumber());
				users.add(u);
			}
			response.setObject(users);
		} catch (DAOException e) {
			fillErrorResponse(response);
			checkCause(e, response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
		return response;
	}

	@Override
	public Object search(final Object filter) {
		final com.brivonix.gigautil.packages.Package response = getInstanceResponse("ipass.user.list");
		try {
			List<User> users = dao.search(filter);
			for (User user : users) {
				user.setVisit(visitDao.isUserVisit(user));
				user.setBlacklist(blackListDAO.isUserInBlacklist(user));
			}
			response.setObject(users);
		} catch (DAOException e) {
			fillErrorResponse(response);
			checkCause(e, response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
		return response;
	}

	@Override
	public Object update(final Object vo) {
		final com.brivonix.gigautil.packages.Package response = getInstanceResponse("ipass.user.update");
		try {
			User u = (User) vo;
			u.setOldUsersControllers((ArrayList<UsersController>) userControllerDAO.list(new UsersController(u.getUserId(), null, null, null, null, null,null, null)));
			// A new custom hierarchy is created whenever links are sent, even if the hierarchy id
			// did not change.
			if(u.getHierarchiesControllers() != null && u.getHierarchiesControllers().size() > 0) {
				// If the hierarchy changed and the old one is custom, its links are removed and
				// the user row is cleared of it before the hierarchy itself is deleted.
				if(u.getOldHierarchieId() != null && !u.getOldHierarchieId().equals(u.getHierarchieId())) {
					Hierarchy hierarchyTemp = new Hierarchy();
					hierarchyTemp.setHierarchyId(u.getOldHierarchieId());
					ArrayList<Hierarchy> hierarchies = (ArrayList<Hierarchy>) hieDao.list(hierarchyTemp);
					if(hierarchies.size() > 0) {
						Hierarchy hierarchy = hierarchies.get(0);
						if(hierarchy.getCustom()) {
							HierarchiesController hc = new HierarchiesController(); 
							hc.getPk().setHierarchyId(u.getOldHierarchieId());
							hierarchiesControllerDAO.delete(hc);
							User user = new User();
							user.setUserId(u.getUserId());
							user.setHierarchieId(null);
							dao.update(user);
							hieDao.delete(hierarchy);
						}
					}
				}
				Hierarchy hierarchy = new Hierarchy();
				hierarchy.setName(HierarchyUtil.generateName(u.getName()));
				hierarchy.setCustom(true);
				hierarchy = (Hierarchy) hieDao.create(hierarchy);
				u.setHierarchieId(hierarchy.getHierarchyId());
				if(u.getHierarchies() == null) {
					u.setHierarchies(new ArrayList<Hierarchy>());
				}
				u.getHierarchies().add(hierarchy);

				for (HierarchiesController hc : u.getHierarchiesControllers()) {
					hc.getPk().setHierarchyId(hierarchy.getHierarchyId());
					hierarchiesControllerDAO.create(hc);
				}
			}

			dao.update(u);

			// Runs after the row points at the new id; deleteCustom is called on the old id even
			// if the branch above already deleted it.
			if(u.getOldHierarchieId() != null && !u.getOldHierarchieId().equals(u.getHierarchieId())) {
				hieDao.deleteCustom(u.getOldHierarchieId());
			}

			// Photos are replaced wholesale: existing rows are deleted and the sent ones inserted
			// again. A null or empty list leaves the user with no photos.
			if (u.getPhotos() != null && !u.getPhotos().isEmpty()) {
				userPhotoDao.delete(new UsersPhoto(null, null, u.getUserId()));
				List<UsersPhoto> usersPhotos = u.getPhotos();
				for (UsersPhoto photo : usersPhotos) {
					photo.setUserId(u.getUserId());
					userPhotoDao.create(photo);
				}
			} else {
				userPhotoDao.delete(new UsersPhoto(null, null, u.getUserId()));
			}
			// Controls marked for removal are deleted if they have an id and are dropped from the
			// list either way. Of the rest, those without a user id are inserted and the others
			// updated.
			if (u.getRemoteControl() != null) {
				ArrayList<Control> controlsIsNotRemoved = new ArrayList<Control>();
				for (Control el : u.getRemoteControl()) {
					if (el.isRemove()) {
						if (el.getControlId() != null) {
							controlDao.delete(el);
						}
					} else {
						controlsIsNotRemoved.add(el);
					}
				}
				u.setRemoteControl(controlsIsNotRemoved);
				for (Control control : u.getRemoteControl()) {
					if (control.getUserId() == null) {
						control.setUserId(u.getUserId());
						controlDao.create(control);
					} else {
						controlDao.update(control);
					}
				}
			}
			// Same reconciliation as for controls: a missing user id marks a card as new.
			if (u.getCards() != null) {
				ArrayList<Card> cardsIsNotRemoved = new ArrayList<Card>();
				for (Card card : u.getCards()) {
					if (card.isRemove()) {
						if (card.getCardId() != null) {
							cardDao.delete(card);
						}
					} else {
						cardsIsNotRemoved.add(card);
					}
				}
				u.setCards(cardsIsNotRemoved);
				for (Card card : u.getCards()) {
					if (card.getUserId() == null) {
						card.setUserId(u.getUserId());
						cardDao.create(card);
					} else {
						cardDao.update(card);
					}
				}
			}
			// Vehicles come after cards and controls, so that new ones already carry the ids
			// setCardIdToVehicle and setControlIdToVehicle copy.
			if (u.getVehicles() != null) {
				List<Group> vehiclesGroups = null;
				List<VehiclesPhoto> vehiclesPhotos = null;
				for (Vehicle el : u.getVehicles()) {
					setCardIdToVehicle(u, el);
					setControlIdToVehicle(u, el);

					vehiclesGroups = el.getVehicleGroups();
					vehiclesPhotos = el.getPhotos();

					// Three cases. A removed vehicle that has an id is deleted. A new vehicle that
					// is not removed is inserted with its groups and photos. Any other vehicle
					// with an id has its group and photo rows replaced and its row updated. A
					// removed vehicle with no id is ignored.
					if (el.isRemove() && el.getVehicleId() != null) {
						vehicleDao.delete(el);
					} else if (el.getVehicleId() == null && !el.isRemove()) {
						el.setUserId(u.getUserId());
						el = (Vehicle) vehicleDao.create(el);
						createGroupsVehicle(vehiclesGroups, el);
						createPhotosVehicle(vehiclesPhotos, el);
					} else if (el.getVehicleId() != null) {
						vehicleGroupsDao.delete(new VehiclesGroup(el.getVehicleId(), null));
						vehiclePhotosDao.delete(new VehiclesPhoto(null, null, el.getVehicleId()));
						createGroupsVehicle(vehiclesGroups, el);
						createPhotosVehicle(vehiclesPhotos, el);
						vehicleDao.update(el);
					}
				}
			}
			// Group membership is replaced: all links for the user are deleted, then one is
			// inserted per sent group.
			if (u.getGroups() != null && u.getUserId() != null) {

				userGroupDao.delete(new UsersGroup(u.getUserId(), null));
				for (Group el : u.getGroups()) {
					UsersGroup ug = new UsersGroup(u.getUserId(), el.getGroupId());
					userGroupDao.create(ug);
				}
			}
			// Unlike cards and controls, a fingerprint counts as new when its own id is null, not
			// its user id.
			if (u.getFingerPrints() != null) {
				ArrayList<Fingerprint> fingerprints = new ArrayList<Fingerprint>();
				for (Fingerprint f : u.getFingerPrints()) {
					if (f.isRemove()) {
						if (f.getFingerprintId() != null) {
							fingerPrintDAO.delete(f);
						}
					} else {
						fingerprints.add(f);
					}
				}
				u.setFingerPrints(fingerprints);
				for (Fingerprint f : u.getFingerPrints()) {
					if (f.getFingerprintId() == null) {
						f.setUserId(u.getUserId());
						fingerPrintDAO.create(f);
					} else {
						fingerPrintDAO.update(f);
					}
				}
			}
			
			createUsersControllers(u);
			
			response.setObject(u);
		} catch (DAOException e) {
			fillErrorResponse(response);
			checkCause(e, response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
		return response;
	}

	/**
	 * Picks the key from the cause's message, or from the exception's own message when there is no
	 * cause; that message must be non-null. The second block runs afterwards and wins whenever a
	 * listed constraint name appears. For example, a text containing both "dupl" and
	 * "uq_cards_tag_id" ends with the key uq_cards_tag_id.
	 */
	private void checkCause(DAOException e, com.brivonix.gigautil.packages.Package response) {
		String msg = e.getCause() == null ? e.getMessage() : e.getCause().getMessage();

		if (msg.contains("dupl")) {
			if (msg.contains("user_number")) {
				response.setKeyMsg("ipass.user.duplicateUserNumber");
			} else if (msg.contains(" number_plate")) {
				response.setKeyMsg("ipass.user.duplicateNumberPlateVehicle");
			} else {
				response.setKeyMsg("ipass.user.duplicateName");
			}
		} else if (msg.contains("User") && msg.contains("not found")) {
			response.setKeyMsg("ipass.user.removed.table");
		}

		if (msg.contains("uq_users_cpf")) {
			response.setKeyMsg("uq_users_cpf");
		} else if (msg.contains("uq_users_user_number")) {
			response.setKeyMsg("uq_users_user_number");
		}else if (msg.contains("uq_cards_tag_id")) {
			response.setKeyMsg("uq_cards_tag_id");
		} else if (msg.contains("uq_card_type_user")) {
			response.setKeyMsg("uq_card_type_user");
		}else if (msg.contains("uq_controls_serial")) {
			response.setKeyMsg("uq_controls_serial");
		} else if (msg.contains("uq_controls_user_number")) {
			response.setKeyMsg("uq_controls_user_number");
		} else if (msg.contains("uq_vehicles_number_plate")) {
			response.setKeyMsg("uq_vehicles_number_plate");
		}
	}

	/**
	 * On failure the error is only logged; the response carries 0 and no error fields.
	 */
	public Object getNextUserNumber() {
		final com.brivonix.gigautil.packages.Package response = getInstanceResponse("ipass.user.nextUserNumber");
		Long ret = 0L;
		try {
			ret = nextUserNumber();
		} catch (DAOException e) {
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
		response.setObject(ret);
		return response;
	}

	/* Returns the first free number in the sorted list of used user numbers, starting at 1. */
	private long nextUserNumber() throws DAOException {
		// The scan depends on the list being in ascending order. For [1, 2, 3, 5] it stops at
		// index 3 with ret 4; an empty list gives 1. A repeated value stops it early: [1, 1, 2]
		// gives 2.
		List<Number> list = dao.listUserNumber();
		long i = 0, ret = 1;
		while (i < list.size() && list.get((int) i).longValue() == ret) {
			ret++;
			i++;
		}
		return ret;
	}

	/**
	 * Builds the user's vehicles with their photos, groups, card and control. Group links, groups,
	 * cards and controls are each read in full once and matched in memory; photos are queried per
	 * vehicle.
	 */
	private List<Vehicle> listByUserId(Number userId) throws DAOException {
		List<VehiclesGroup> allVehiclesGroups = vehicleGroupsDao.list(new VehiclesGroup());
		List<Group> allGroups = groupDao.list(new Group());
		List<Card> allCards = cardDao.list(new Card());
		List<Control> allControls = controlDao.list(new Control());
		Vehicle filter = new Vehicle();
		filter.setUserId(userId);
		List<Vehicle> ret = vehicleDao.list(filter);
		for (Vehicle vehicle : ret) {
			VehiclesPhoto filterVP = new VehiclesPhoto();
			filterVP.setVehicleId(vehicle.getVehicleId());
			vehicle.setPhotos(vehiclePhotosDao.list(filterVP));
			vehicle.setVehicleGroups(new ArrayList<Group>());
			for (VehiclesGroup vg : allVehiclesGroups) {
				if (vg.getPk().getVehicleId().equals(vehicle.getVehicleId())) {
					// Stops at the first group with the linked id, so each link adds one group.
					for (Group gp : allGroups) {
						if (gp.getGroupId().equals(vg.getPk().getGroupId())) {
							vehicle.getVehicleGroups().add(gp);
							break;
						}
					}
				}
			}
			if (vehicle.getCardId() != null) {
				// No break here, so if several cards share the id, the last one in the list wins;
				// the same holds for controls below.
				for (Card card : allCards) {
					if (vehicle.getCardId().equals(card.getCardId())) {
						vehicle.setCard(card);
					}
				}
			}
			if (vehicle.getControlId() != null) {
				for (Control control : allControls) {
					if (vehicle.getControlId().equals(control.getControlId())) {
						vehicle.setControl(control);
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Rebuilds the user's controller rows from the links of the user's own hierarchy. Existing
	 * rows for the user id are deleted first. Only the entry in getHierarchies whose id equals the
	 * user's hierarchy id is used, and the method returns after it; if none matches, nothing is
	 * created. Each created row is also appended to user.getUsersControllers. getHierarchies must
	 * be non-null.
	 */
	private void createUsersControllers(User user) throws DAOException {
		if (user.getUserId() != null) {
			userControllerDAO.delete(new UsersController(user.getUserId(), null, null, null, null, null, null, null));
		}

		if(user.getUsersControllers() == null) {
			user.setUsersControllers(new ArrayList<UsersController>());
		}
		for (Hierarchy h : user.getHierarchies()) {
			if(h.getHierarchyId().equals(user.getHierarchieId())) {
				HierarchiesController filter = new HierarchiesController(h.getHierarchyId(), null, null, null);
				// The links are reloaded from storage, not taken from what the user object
				// carries.
				h.setHierarchiesControllers((ArrayList<HierarchiesController>) hierarchiesControllerDAO.list(filter));
				for (HierarchiesController hc : h.getHierarchiesControllers()) {

					UsersController usersController = new UsersController();
					usersController.getPk().setControllerId(hc.getPk().getControllerId());
					usersController.setAccessDoor(hc.getAccessDoor());
					usersController.setTimezoneId(hc.getPk().getTimeZoneId());
					usersController.setUserId(user.getUserId());
					usersController.setPassword(user.getPassword());

					Controller conFilter = new Controller();
					conFilter.setControllerId(hc.getPk().getControllerId());
					List<Controller> controllers = controllerDAO.list(conFilter);
					// Each linked controller must exist, since get(0) is taken without a check.
					Controller controller = controllers.get(0);

					if(ControllerModelEnum.MIFARE.getValue().equals(controller.getModel())){
						// The mode is expanded into 8 flags; Mifare rows are made only when flag
						// 3, 4 or 6 is set.
						boolean[] accessModeMifare = ByteUtil.intToBoolArray( user.getAccessModeMifare(), 8);
						
						// With cards, each live card that has a user number gets its own cloned
						// row keyed by that card's number. With no cards, a single row keyed by
						// the user's own number is made.
						if(user.getCards() != null && user.getCards().size() > 0) {
							for (Card card : user.getCards()) {
								UsersController usersController2 = usersController.clone();
		
								if (!card.isRemove() && card.getUserNumber() != null && (accessModeMifare[3] || accessModeMifare[4] || accessModeMifare[6])) {
									usersController2.setCardId(card.getCardId());
									usersController2.getPk().setUserNumber(card.getUserNumber());
									userControllerDAO.create(usersController2);
									user.getUsersControllers().add(usersController2);
									Log.LOGGER.debug("Inserting UserController for Mifare.");
								}
							}
						}else if(accessModeMifare[3] || accessModeMifare[4] || accessModeMifare[6]){
							Log.LOGGER.debug("Inserting UserController for Mifare.");
							usersController.getPk().setUserNumber(user.getUserNumber());
							userControllerDAO.create(usersController);
							user.getUsersControllers().add(usersController);
						}
					}else if(ControllerModelEnum.VEHICLE.getValue().equals(controller.getModel())){
						boolean[] accessModeControl = ByteUtil.intToBoolArray(user.getAccessModeRFID(), 8);

						// Vehicle rows carry no card or user number of their own; each cloned row
						// takes a control's id and number.
						usersController.setCardId(null);
						usersController.getPk().setUserNumber(null);
						
						if(user.getRemoteControl() != null) {
							for (Control control : user.getRemoteControl()) {
								// Each live control with a user number gets a row only when flag 7
								// of the RFID mode is set.
								if(!control.isRemove() && control.getUserNumber() != null && accessModeControl[7]){
									Log.LOGGER.debug("Inserting UserController for Vehicle.");
									UsersController usersController2 = usersController.clone();
									usersController2.setControlId(control.getControlId());
									usersController2.getPk().setUserNumber(control.getUserNumber());
									userControllerDAO.create(usersController2);
									user.getUsersControllers().add(usersController2);
								}
							}
						}
					}else if(ControllerModelEnum.BIOMETRIC.getValue().equals(controller.getModel())){
						
						boolean[] accessModeFP = ByteUtil.intToBoolArray( user.getAccessModeFP(), 8);
						
						usersController.setCardId(null);
						usersController.setControlId(null);
						
						// One row keyed by the user's number is inserted at the first live
						// fingerprint when flag 5 or 6 is set, and the loop then stops. Removed
						// fingerprints seen before it add the same row object to the user's list
						// without inserting it.
						if(user.getFingerPrints() != null && user.getFingerPrints().size() > 0) {
							for (Fingerprint fingerprint : user.getFingerPrints()) {
								if(!fingerprint.isRemove() && user.getUserNumber() != null && (accessModeFP[5] || accessModeFP[6])){
									Log.LOGGER.debug("Inserting UserController for Fingerprint.");
									
									usersController.getPk().setUserNumber(user.getUserNumber());
									userControllerDAO.create(usersController);
									user.getUsersControllers().add(usersController);
									break;
								}else if(fingerprint.isRemove() && user.getUserNumber() != null){
									usersController.getPk().setUserNumber(user.getUserNumber());
									user.getUsersControllers().add(usersController);
								}
							}
						}else if(accessModeFP[5] || accessModeFP[6]){
							Log.LOGGER.debug("Inserting UserController for Fingerprint.");
							usersController.getPk().setUserNumber(user.getUserNumber());
							userControllerDAO.create(usersController);
							user.getUsersControllers().add(usersController);
						}
					}
				}
				return;
			}
		}
	}
	
	@Override
	public Object exist(final Object vo) {
		final com.brivonix.gigautil.packages.Package response = getInstanceResponse("ipass.user.exist");
		try {
			User user = (User) vo;
			dao.existUser(user.getUserId());
		} catch (DAOException e) {
			fillErrorResponse(response);
			checkCause(e, response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
		return response;
	}
	
	/**
	 * Walks the user's controller links. For each, it calls existUsersController, then
	 * validatePassword. A DAOException or a null result moves on to the next link. The first link
	 * that gets past both calls decides success or error: user numbers are compared as ints, and
	 * passwords after both pass through CriptoPwdUtil.XORNumber. Returns null when no link reaches
	 * a verdict.
	 */
	public String checkPasswordAndHierarchiesController(User user) {
		User vo;
		for(int i = 0;i < user.getHierarchiesControllers().size();i++){
			try {
				userControllerDAO.existUsersController(user.getHierarchiesControllers().get(i).getPk().getControllerId(), user.getUserNumber());
				vo = dao.validatePassword(user);
				if(vo == null){
					continue;
				}
				if(vo.getUserNumber().intValue() == user.getUserNumber().intValue() && CriptoPwdUtil.XORNumber(vo.getPassword()).equals(CriptoPwdUtil.XORNumber(user.getPassword()))){
					return "ipass.switchDoor.password.success";
				}else{
					return "ipass.switchDoor.password.error";
				}
			} catch (DAOException e) {
				Log.LOGGER.error("DAOException: " + e.getMessage(), e);
			}
		}
		return null;
	}

	/**
	 * True only when flag 6 of the Mifare access mode is set. A user without a mode is reloaded by
	 * id through a User(true) filter and the stored mode is used. A missing row, a missing stored
	 * mode or a DAO failure gives false.
	 */
	public boolean validateAccessMode(User user){

		if(user.getAccessModeMifare() == null){
			User u = new User(true);
			u.setUserId(user.getUserId());
			try {
				ArrayList<User> users = (ArrayList<User>) dao.list(u);
				if(users != null && users.size() > 0){
					User uTemp = users.get(0);
					if(uTemp.getAccessModeMifare() == null){
						return false;
					}else{
						boolean[] accessMode = ByteUtil.intToBoolArray( uTemp.getAccessModeMifare(), 8);
						if(accessMode[6]){
							return true;
						}else{
							return false;
						}
					}
				}
			} catch (DAOException e) {
				Log.LOGGER.error("DAOException: " + e.getMessage(), e);
			}
			return false;
		}else{
			boolean[] accessMode = ByteUtil.intToBoolArray( user.getAccessModeMifare(), 8);
			if(accessMode[6]){
				return true;
			} 
		}
		return false;
	}

	/**
	 * True when the current time falls inside today's window of any time zone on any of the user's
	 * controller rows. Both bounds are exclusive: at 08:00, currentTime is 480, so a window
	 * 480–1020 does not match but 479–1020 does. A null user, no rows or a DAO failure gives
	 * false.
	 */
	public boolean checkTimeZoneByUser(User user){
		if(user != null) {
			try {
				UsersController usersController = new UsersController();
				usersController.getPk().setUserNumber(user.getUserNumber());
				usersController.setUserId(user.getUserId());
				ArrayList<UsersController> usersControllers =  (ArrayList<UsersController>) userControllerDAO.list(usersController);
				if(usersControllers != null && usersControllers.size() > 0)	{
					for (UsersController uc : usersControllers) {
						if(uc.getTimezoneId() != null) {
							Timezone timezone = new Timezone();
							timezone.setTimezoneId(uc.getTimezoneId());
							ArrayList<Timezone> timezones =  (ArrayList<Timezone>) timeZoneDAO.list(timezone);
							if(timezones != null && timezones.size() > 0) {
								int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
								int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
								int minute = Calendar.getInstance().get(Calendar.MINUTE);
								// minutes since midnight
								int currentTime = ((hour * 60) + minute);
	
								for (Timezone tz : timezones) {
									switch (dayOfWeek) {
									case Calendar.SUNDAY:
										if(currentTime > tz.getSundayStart() && 
										   currentTime < tz.getSundayEnd()) {
										   return true;
									   	}
									   	break;
									case Calendar.MONDAY:
										if(currentTime > tz.getMondayStart() && 
										   currentTime < tz.getMondayEnd()) {
										   return true;
									   	}
									   	break;
									case Calendar.TUESDAY:
										if(currentTime > tz.getTuesdayStart() && 
										   currentTime < tz.getTuesdayEnd()) {
										   return true;
									   	}
									   	break;
									case Calendar.WEDNESDAY:
										if(currentTime > tz.getWednesdayStart() && 
										   currentTime < tz.getWednesdayEnd()) {
										   return true;
									   	}
									   	break;
									case Calendar.THURSDAY:
										if(currentTime > tz.getThursdayStart() && 
										   currentTime < tz.getThursdayEnd()) {
										   return true;
									   	}
									   	break;
									case Calendar.FRIDAY:
										if(currentTime > tz.getFridayStart() && 
										   currentTime < tz.getFridayEnd()) {
										   return true;
									   	}
									   	break;
									case Calendar.SATURDAY:
										if(currentTime > tz.getSaturdayStart() && 
										   currentTime < tz.getSaturdayEnd()) {
										   return true;
									   	}
									   	break;
									}
								}
							}
						}
					}
				}
				return false;
			} catch (DAOException e) {
				Log.LOGGER.error("DAOException: " + e.getMessage(), e);
			}
		}
		return false;
	}

	/**
	 * False when today is a holiday and any time zone on the user's controller rows has getHoliday
	 * false. It is true otherwise, including for a null user or a user with no rows; a DAO failure
	 * while listing gives false.
	 */
	public boolean checkHoliday(User user){
		if(user != null) {
			try {
				UsersController usersController = new UsersController();
				usersController.getPk().setUserNumber(user.getUserNumber());
				usersController.setUserId(user.getUserId());
				ArrayList<UsersController> usersControllers =  (ArrayList<UsersController>) userControllerDAO.list(usersController);
				if(usersControllers != null && usersControllers.size() > 0) {
					for (UsersController uc : usersControllers) {
						if(uc.getTimezoneId() != null) {
							Timezone timezone = new Timezone();
							timezone.setTimezoneId(uc.getTimezoneId());
							ArrayList<Timezone> timezones =  (ArrayList<Timezone>) timeZoneDAO.list(timezone);
							if(timezones != null && timezones.size() > 0) {
								for(Timezone tz : timezones) {
									if(!tz.getHoliday()) {
										// isHolidayToday queries the holiday list again for each
										// such time zone.
										if(isHolidayToday()) {
											return false;
										}
									}
								}
							}
						}
					}
				}
				return true;
			} catch (DAOException e) {
				Log.LOGGER.error("DAOException: " + e.getMessage(), e);
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Compares against Calendar.MONTH, which counts January as 0, so 25 December matches day 25,
	 * month 11; stored months must use the same base. A DAO failure counts as a holiday.
	 */
	private boolean isHolidayToday() {
		try {
			ArrayList<Holiday> holidays = (ArrayList<Holiday>) _holidayDAO.list(new Holiday());
			if(holidays != null && !holidays.isEmpty()) {
				for(Holiday h : holidays) {
					if((h.getDay() == Calendar.getInstance().get(Calendar.DAY_OF_MONTH)) &&
					   (h.getMonth() == Calendar.getInstance().get(Calendar.MONTH))) {
						return true;
					}
				}
			}			
		} catch (DAOException e) {
			Log.LOGGER.error("DAOException: " + e.getMessage(), e);
			return true;
		}
		return false;
	}
}
