/*
 * Server-side handler for controller records. Each public method wraps one or more DAO calls in a
 * response Package created from a message key. On a DAOException it fills an error response, lets
 * checkCause swap in a more specific key, and logs the exception. Creating or updating a
 * controller also stores its doors and writes a hierarchy 99999 row whose access bytes come from
 * the door addresses. It then rebuilds per-user controller links through updateAccessMode and
 * notifies SocketContainer. Deleting removes the controller and its user links, and calls
 * removeFreeHierarchieOfUsers once hierarchy 99999 has no controllers left.
 */
package com.brivonix.gigaserver.bean;

import com.brivonix.giga.dao.exception.DAOException;
import com.brivonix.giga.dao.impl.CardDAO;
import com.brivonix.giga.dao.impl.ControlDAO;
import com.brivonix.giga.dao.impl.ControllerDAO;
import com.brivonix.giga.dao.impl.ControllerDoorDAO;
import com.brivonix.giga.dao.impl.DoorsDAO;
import com.brivonix.giga.dao.impl.FingerPrintDAO;
import com.brivonix.giga.dao.impl.HierarchiesControllerDAO;
import com.brivonix.giga.dao.impl.OperatorsControllerDAO;
import com.brivonix.giga.dao.impl.TimeZoneDAO;
import com.brivonix.giga.dao.impl.UserDAO;
import com.brivonix.giga.dao.impl.UsersControllerDAO;
import com.brivonix.gigaserver.communication.controllers.SocketContainer;
import com.brivonix.gigaserver.view.MainPanel;
import com.brivonix.gigautil.enumerator.ControllerModelEnum;
import com.brivonix.gigautil.enumerator.TypeResponseEnum;
import com.brivonix.gigautil.packages.Package;
import com.brivonix.gigautil.util.ByteUtil;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.util.ParserAdressesBytes;
import com.brivonix.gigautil.vo.Card;
import com.brivonix.gigautil.vo.Control;
import com.brivonix.gigautil.vo.Controller;
import com.brivonix.gigautil.vo.Doors;
import com.brivonix.gigautil.vo.Fingerprint;
import com.brivonix.gigautil.vo.HierarchiesController;
import com.brivonix.gigautil.vo.Operator;
import com.brivonix.gigautil.vo.OperatorsController;
import com.brivonix.gigautil.vo.Timezone;
import com.brivonix.gigautil.vo.User;
import com.brivonix.gigautil.vo.UsersController;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ControllerBean extends CommonBean {

	private ControllerDAO _dao = null;
	private ControllerDoorDAO _daoControllerDoor = null;
	private DoorsDAO _daoDoor = null;
	private HierarchiesControllerDAO _hierarchiesControllerDAO = null;
	private TimeZoneDAO _daoTimeZone = null;
	private UserDAO _daoUser = null;
	private CardDAO _cardDAO = null;
	private ControlDAO _controlDAO = null;
	private FingerPrintDAO _fingerPrintDAO = null;
	private UsersControllerDAO _usersControllerDAO = null;

	/**
	 * The constructor builds every DAO once, and all methods of this bean share them;
	 * OperatorsControllerDAO and UserDAO are also created locally inside create and delete.
	 */
	public ControllerBean() {
		_dao = new ControllerDAO();
		_daoDoor = new DoorsDAO();
		_daoControllerDoor = new ControllerDoorDAO();
		_daoTimeZone = new TimeZoneDAO();
		_hierarchiesControllerDAO = new HierarchiesControllerDAO();
		_daoUser = new UserDAO();
		_usersControllerDAO = new UsersControllerDAO();
		_cardDAO = new CardDAO();
		_controlDAO = new ControlDAO();
		_fingerPrintDAO = new FingerPrintDAO();
	}

	/**
	 * Saves the controller and its doors, links operators, writes the hierarchy 99999 row and
	 * builds user links, all under the id generated by the controller DAO.
	 */
	@Override
	public Object create(Object vo) {
		Package response = getInstanceResponse("ipass.controller.create");
		try {
			Controller controller = (Controller) vo;
			ArrayList<Doors> doors = controller.getDoors();

			// Doors are detached before the controller insert because they are stored separately
			// once the new controller id exists; the local list still holds them.
			controller.setDoors(null);

			Controller ret = (Controller) _dao.create(vo);
			// The returned controller starts with an empty door list, which the loop fills with
			// the objects returned by the door DAO, so it lists only doors that were stored.
			ret.setDoors(new ArrayList<Doors>());

			if (doors != null) {
				for (Doors door : doors) {
					// Every submitted door gets the new controller id, including doors that are
					// skipped because they are flagged for removal.
					door.setControllerId(ret.getControllerId());
					if (!door.isRemove()) {
						ret.getDoors().add((Doors) _daoDoor.create(door));
					}
				}
			}

			// associa o operador informado a controladora e, se nao for o admin geral, associa tambem o admin geral
			if (controller.getOperator() != null) {

				OperatorsControllerDAO opConDao = new OperatorsControllerDAO();
				OperatorsController operContr = new OperatorsController();

				// The same OperatorsController object is reused for the admin link; only its
				// operator id changes before the second create.
				operContr.getPk().setControllerId(ret.getControllerId());
				operContr.getPk().setOperatorId(controller.getOperator().getOperatorId());
				opConDao.create(operContr);

				if (controller.getOperator().getOperatorId() != 1) {
					OperatorBean operBean = new OperatorBean();
					Operator admin = new Operator();
					admin.setOperatorId(1);
					// The admin is read through OperatorBean.list with a filter on operator id 1,
					// taking the first element of the returned list.
					Package pkg = (Package) operBean.list(admin);
					admin = ((List<Operator>)pkg.getObject()).get(0);
					if (admin != null) {
						operContr.getPk().setOperatorId(admin.getOperatorId());
						opConDao.create(operContr);
					} else {
						response.setType(TypeResponseEnum.ERROR);
						response.setKeyMsg("ipass.controller.list.master.erro");
						// On this branch the response is marked as an error under its own key and
						// the controller row created above is deleted.
						_dao.delete(ret);
						Log.LOGGER.info("Controller create proccess Fail.");
				}
				}
			}

			// DOORS 
			List<Integer> accessDoor = new ArrayList<Integer>();
			// Collects the address of each stored door; ParserAdressesBytes packs them into bytes
			// that go both into the hierarchy row and into every user link created by
			// updateAccessMode.
			for (Doors door : ret.getDoors()) {
				accessDoor.add(door.getAddress());
			}

			// Arguments are hierarchy 99999, the new controller id, 1 and the packed door bytes;
			// update writes the same row shape through update instead of create.
			HierarchiesController hierarchiesController = new HierarchiesController(99999, ret.getControllerId(), 1, ParserAdressesBytes.parserToBytes(accessDoor));
			_hierarchiesControllerDAO.create(hierarchiesController);

			// false skips deleting existing user links for this controller before new ones are
			// written.
			updateAccessMode(ret, ParserAdressesBytes.parserToBytes(accessDoor), false);
			response.setObject(ret);

			// SocketContainer and MainPanel are notified only when no DAOException was thrown
			// above; a failure jumps straight to the error handling.
			SocketContainer.getInstance().loadController(controller);
			MainPanel.fireTableChanged();
		} catch (DAOException e) {
			// fillErrorResponse sets the generic error first, and checkCause may then replace the
			// key with a more specific one.
			fillErrorResponse(response);
			checkCause(e, response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
		
		return response;
	}
	
	/**
	 * Builds users-controller rows for every user against the given controller. Each user's cards,
	 * remote controls, fingerprints and existing links are loaded first. Which rows are created
	 * depends on the controller model and on flags from that model's access-mode value, which
	 * ByteUtil.intToBoolArray expands into 8 booleans. Every created row carries the same door
	 * bytes. A DAOException is only logged, so callers still return a success response.
	 */
	private void updateAccessMode(Controller ret, byte[] parserToBytes, boolean update) {
		try {
			ArrayList<User> users = (ArrayList<User>) _daoUser.list(new User());

			if (users != null && !users.isEmpty()) {
				for (User u : users) {
					u.setCards(_cardDAO.list(
							new Card(null, null, null, u.getUserId(), null, null, null, null)));
					u.setRemoteControl(_controlDAO.list(
							new Control(null, null, u.getUserId(), null, null, null)));
					u.setFingerPrints(_fingerPrintDAO.list(
							new Fingerprint(null, null, null, null, u.getUserId())));
					u.setUsersControllers(_usersControllerDAO.list(
							new UsersController(u.getUserId(), null, null, null, null, null, null, null)));

					// In update mode, the user's first existing link to this controller is removed
					// with deleteUC before new rows are created; the break stops after one match.
					if (update && u.getUsersControllers() != null && !u.getUsersControllers().isEmpty()) {
						for (UsersController uc : (ArrayList<UsersController>) u.getUsersControllers()) {
							if (uc.getPk().getControllerId().intValue() == ret.getControllerId().intValue()) {
								_usersControllerDAO.deleteUC(uc, false);
								break;
							}
						}
					}

					// Biometric model: a user with fingerprints gets one row when flag 5 or 6 is
					// set, and a user without fingerprints gets one only when flag 6 is set. For
					// example, with only index 5 true, a user with fingerprints gets a row and a
					// user without gets none.
					if (ret.getModel().intValue() == ControllerModelEnum.BIOMETRIC.getValue().intValue()) {

						boolean[] accessModeFP = ByteUtil.intToBoolArray(u.getAccessModeFP(), 8);

						if (u.getFingerPrints() != null && !u.getFingerPrints().isEmpty()) {

							if (accessModeFP[5] || accessModeFP[6]) {
								UsersController uc = new UsersController(u.getUserId(), ret.getControllerId(), 1,
										parserToBytes, u.getUserNumber(), null, u.getPassword(), null);
								// The controller id and user number are also written into the
								// composite key before the row is created.
								uc.getPk().setControllerId(ret.getControllerId());
								uc.getPk().setUserNumber(u.getUserNumber());
								_usersControllerDAO.create(uc);
							}
						} else {
							if (accessModeFP[6]) {
								UsersController uc = new UsersController(u.getUserId(), ret.getControllerId(), 1,
										parserToBytes, u.getUserNumber(), null, u.getPassword(), null);
								uc.getPk().setControllerId(ret.getControllerId());
								uc.getPk().setUserNumber(u.getUserNumber());
								_usersControllerDAO.create(uc);
							}
						}

					} else if (ret.getModel().intValue() == ControllerModelEnum.MIFARE.getValue().intValue()) {

						// Mifare model: when flag 3, 4 or 6 is set, each card gets its own row
						// with that card's user number and card id. A user with no cards gets a
						// single row without a card id, and only when flag 6 is set.
						boolean[] accessModeMifare = ByteUtil.intToBoolArray(u.getAccessModeMifare(), 8);

						if (u.getCards() != null && !u.getCards().isEmpty()) {

							for (Card c : u.getCards()) {
								if (accessModeMifare[3] || accessModeMifare[4] || accessModeMifare[6]) {
									UsersController uc = new UsersController(u.getUserId(), ret.getControllerId(), 1,
											parserToBytes, c.getUserNumber(), c.getCardId(), u.getPassword(), null);
									uc.getPk().setControllerId(ret.getControllerId());
									uc.getPk().setUserNumber(c.getUserNumber());
									_usersControllerDAO.create(uc);
								}
							}
						} else {
							if (accessModeMifare[6]) {
								UsersController uc = new UsersController(u.getUserId(), ret.getControllerId(), 1,
										parserToBytes, u.getUserNumber(), null, u.getPassword(), null);
								uc.getPk().setControllerId(ret.getControllerId());
								uc.getPk().setUserNumber(u.getUserNumber());
								_usersControllerDAO.create(uc);
							}
						}

					} else if (ret.getModel().intValue() == ControllerModelEnum.VEHICLE.getValue().intValue()) {

						// Vehicle model: when flag 7 is set, each remote control gets its own row
						// carrying the control's user number and control id. Users without remote
						// controls get no row, and a model matching none of the three branches
						// creates no rows at all.
						boolean[] accessModeRFID = ByteUtil.intToBoolArray(u.getAccessModeRFID(), 8);

						if (u.getRemoteControl() != null && !u.getRemoteControl().isEmpty()) {
							for (Control c : u.getRemoteControl()) {
								if (accessModeRFID[7]) {
									UsersController uc = new UsersController(u.getUserId(), ret.getControllerId(), 1,
											parserToBytes, c.getUserNumber(), null, u.getPassword(), c.getControlId());
									uc.getPk().setControllerId(ret.getControllerId());
									uc.getPk().setUserNumber(c.getUserNumber());
									_usersControllerDAO.create(uc);
								}
							}
						}
					}
				}
			}
		} catch (DAOException e) {
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
	}

	/**
	 * Deletes the controller row, then every user link for its id through deleteUC with true, then
	 * drops it from SocketContainer and refreshes the panel.
	 */
	@Override
	public Object delete(Object vo) {
		Package response = getInstanceResponse("ipass.controller.remove");
		try {
			// remove controller
			_dao.delete(vo);

			UsersController uc = new UsersController();
			uc.getPk().setControllerId(((Controller) vo).getControllerId());
			_usersControllerDAO.deleteUC(uc, true);

			SocketContainer.getInstance().removeController((Controller) vo);
			MainPanel.fireTableChanged();
			
			/* verifica se existe alguma controladora associada as portas livres */
			HierarchiesController hierarchiesController = new HierarchiesController();
			// Lists the rows of hierarchy 99999. Only when that list is empty is
			// removeFreeHierarchieOfUsers called; a null list skips the call.
			hierarchiesController.getPk().setHierarchyId(99999);
			ArrayList<HierarchiesController> hierarchiesControllers = (ArrayList<HierarchiesController>)_hierarchiesControllerDAO.list(hierarchiesController);
			if (hierarchiesControllers != null && hierarchiesControllers.size() == 0) {
				// remove acesso livre para usuarios
				UserDAO userDAO = new UserDAO();
				userDAO.removeFreeHierarchieOfUsers();
			}
		} catch (DAOException e) {
			fillErrorResponse(response);
			checkCause(e, response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
		
		return response;
	}

	/**
	 * With grouped doors requested, the controller-door DAO supplies the rows, and each row gets
	 * the full timezone list plus the first timezone as its current one when the list is not
	 * empty. Otherwise the plain controller DAO list is returned.
	 */
	@Override
	public Object list(Object filter) {
		Package response = getInstanceResponse("ipass.controller.list");
		try {
			Controller f = (Controller) filter;
			
			if (f.isGroupedDoor()) {
				List<Object> ret = _daoControllerDoor.listGrouped(f);
				List<Timezone> tzs = _daoTimeZone.list(new Timezone());
				for (Object object : ret) {
					((Controller)object).setTimeZones(tzs);
					
					if (tzs.size() > 0) {
						((Controller)object).setTimeZone(tzs.get(0));
					}
				}
				
				response.setObject(ret);				
			} else {
				response.setObject(_dao.list(f));				
			}
		} catch (DAOException e) {
			fillErrorResponse(response);
			checkCause(e, response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
		return response;
	}

	@Override
	public Object search(Object filter) {
		Package response = getInstanceResponse("ipass.controller.list");
		try {
			response.setObject(_dao.search(filter));
		} catch (DAOException e) {
			fillErrorResponse(response);
			checkCause(e, response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
		return response;
	}

	/**
	 * Updates the controller row, then reconciles its doors, rewrites the hierarchy 99999 row,
	 * rebuilds user links, and refreshes the copy held by SocketContainer.
	 */
	@Override
	public Object update(Object vo) {
		Package response = getInstanceResponse("ipass.controller.update");
		try {
			Controller controller = (Controller) vo;
			_dao.update(controller);
			ArrayList<Doors> doors = controller.getDoors();
			ArrayList<Doors> doorsRet = new ArrayList<Doors>();

			if (doors != null) {
				for (Doors door : doors) {
					door.setControllerId(controller.getControllerId());
													
					// A door with no id is new and is created, unless it is flagged for removal.
					// An existing door flagged for removal is deleted and left out of doorsRet.
					// All other doors are kept unchanged.
					if (door.getDoorId() == null) {
						if (!door.isRemove()) {
							_daoDoor.create(door);
							doorsRet.add(door);
						}
					} else {
						if (door.isRemove()) {
							_daoDoor.delete(door);
						} else {
							doorsRet.add(door);
						}						
					}
				}
			}

			// From here on, the controller holds only new and kept doors, and their addresses feed
			// the access bytes below.
			controller.setDoors(doorsRet);
			
			// atualiza o acesso da hierarquia livre as portas da controladora
			List<Integer> accessDoor = new ArrayList<Integer>();
			for (Doors door : controller.getDoors()) {
				accessDoor.add(door.getAddress());
			}
			
			HierarchiesController hc = new HierarchiesController(99999, controller.getControllerId(), 1, ParserAdressesBytes.parserToBytes(accessDoor));
			_hierarchiesControllerDAO.update(hc);			

			// true makes updateAccessMode delete each user's existing link to this controller
			// before it writes new rows.
			updateAccessMode(controller, ParserAdressesBytes.parserToBytes(accessDoor), true);
			
			response.setObject(controller);
			
			SocketContainer.getInstance().updateControllerList(controller);
			
		} catch (DAOException e) {
			e.printStackTrace();
			fillErrorResponse(response);
			checkCause(e, response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
		
		return response;
	}

	/**
	 * Success only means existController did not throw; the response carries no object. A
	 * controller not-found message is mapped to the removed-table key by checkCause.
	 */
	@Override
	public Object exist(Object vo) {
		Controller controller = (Controller) vo;
		
		Package response = getInstanceResponse("ipass.controller.exist");
		try {
			_dao.existController(controller.getControllerId());
		} catch (DAOException e) {
			fillErrorResponse(response);
			checkCause(e, response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
		return response;
	}

	/**
	 * Unlike exist, this method puts the DAO result into the response and does not log a failure.
	 */
	public Object existByIP(Object vo) {
		Controller controller = (Controller) vo;
		
		Package response = getInstanceResponse("ipass.controller.exist");
		try {
			response.setObject(_dao.existControllerByIP(controller.getIp()));
		} catch (DAOException e) {
			fillErrorResponse(response);
			checkCause(e, response);
		}
		return response;
	}
	
	/**
	 * Uses the cause's message when there is a cause, else the exception's own, and applies the
	 * first matching substring test. A Controller not-found message gets the removed-table key,
	 * and each of the three constraint names is used as its own key; with no match, the response
	 * keeps its current key.
	 */
	private void checkCause(DAOException e, Package response) {
		String msg = e.getCause() == null ? e.getMessage() : e.getCause().getMessage();
		
		if (msg.contains("Controller") && msg.contains("not found")) {
			response.setKeyMsg("ipass.controller.removed.table");
		} else if (msg.contains("uq_controllers_ip")) {
			response.setKeyMsg("uq_controllers_ip");
		} else if (msg.contains("uq_controllers_number_controller")) {
			response.setKeyMsg("uq_controllers_number_controller");
		} else if (msg.contains("fk_hierarchies_controllers_controllers")) {
			response.setKeyMsg("fk_hierarchies_controllers_controllers");
		}			
	}
}
