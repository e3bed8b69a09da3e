/*
 * Brings access controllers into line with stored data, for one controller, one user, every user
 * of a hierarchy, or every controller of the requesting operator's session. The controller path
 * reads the controller's holiday, timezone and user tables through blocking requests, compares
 * them with stored records, and sends removal commands and then insert commands. The user path
 * removes the user from reachable controllers and reinserts it on the linked ones. Each accepted
 * command leaves its ResponseHandler in the shared _responserInterfaces list; removeHandler takes
 * handlers out of that list and sends one result with command 27 once the list is empty and no
 * full-sync controller is still pending. A timer, restarted on each removal that does not finish
 * the sync, ends a stalled sync with a communication error after 20 minutes, and stopTimer clears
 * the session's synchronizing flag that processCommand checks.
 */
package com.brivonix.gigaserver.business.commands;

import com.brivonix.giga.dao.exception.DAOException;
import com.brivonix.giga.dao.impl.CardDAO;
import com.brivonix.giga.dao.impl.ControlDAO;
import com.brivonix.giga.dao.impl.ControllerDAO;
import com.brivonix.giga.dao.impl.FingerPrintDAO;
import com.brivonix.giga.dao.impl.HolidayDAO;
import com.brivonix.giga.dao.impl.TimeZoneDAO;
import com.brivonix.giga.dao.impl.UserDAO;
import com.brivonix.giga.dao.impl.UsersControllerDAO;
import com.brivonix.gigaserver.bean.HierarchyBean;
import com.brivonix.gigaserver.bean.UserBean;
import com.brivonix.gigaserver.business.ResponseHandler;
import com.brivonix.gigaserver.communication.SessionContainer;
import com.brivonix.gigaserver.communication.SocketHandler;
import com.brivonix.gigaserver.communication.controllers.Command;
import com.brivonix.gigaserver.communication.controllers.DispatcherStatus;
import com.brivonix.gigaserver.communication.controllers.SocketContainer;
import com.brivonix.gigaserver.control.controllers.ControllerConstants;
import com.brivonix.gigaserver.exception.CommandPayloadException;
import com.brivonix.gigaserver.interfaces.ControllerCommandInterface;
import com.brivonix.gigaserver.interfaces.ResponserInterface;
import com.brivonix.gigautil.enumerator.ControllerModelEnum;
import com.brivonix.gigautil.enumerator.TypeResponseEnum;
import com.brivonix.gigautil.packages.Package;
import com.brivonix.gigautil.packages.PackageUtils;
import com.brivonix.gigautil.util.BundleUtil;
import com.brivonix.gigautil.util.CriptoPwdUtil;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.vo.Card;
import com.brivonix.gigautil.vo.Control;
import com.brivonix.gigautil.vo.Controller;
import com.brivonix.gigautil.vo.Fingerprint;
import com.brivonix.gigautil.vo.Hierarchy;
import com.brivonix.gigautil.vo.Holiday;
import com.brivonix.gigautil.vo.Operator;
import com.brivonix.gigautil.vo.Synchronize;
import com.brivonix.gigautil.vo.Timezone;
import com.brivonix.gigautil.vo.User;
import com.brivonix.gigautil.vo.UserRecover;
import com.brivonix.gigautil.vo.UsersController;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps the state of one sync in its own fields and in the fields it uses from CommonBI
 * (_responserInterface, _controllers, _controllersWithoutCommunication, _responserInterfaces).
 * Each ResponseHandler is built with this object, which implements removeHandler to take a
 * finished handler out of the outstanding list.
 */
public class SynchronizeBI extends CommonBI implements ControllerCommandInterface {

	/**
	 * Starts each sync as true and is cleared once a controller turns out to be reachable. The
	 * final report uses it to choose between the unreachable error and the normal result.
	 */
	private boolean _allWhithoutCommunication = true;

	/**
	 * Set by synchronizeHierarchy when any listed hierarchy has at least one user. Only that
	 * method reads it.
	 */
	private boolean _existUsers = false;

	/**
	 * The pending timeout, or null when none is scheduled. startTimer and stopTimer replace and
	 * clear it under this object's lock.
	 */
	private Timer _timer = null;

	/**
	 * Timeout in milliseconds: 1,200,000 ms is 20 minutes with no handler removed before the timer
	 * task sends the without-communication error.
	 */
	private final int DELAY = 1200000;

	/**
	 * Longest wait for one read of a controller's table: longer than the dispatcher takes to give
	 * up on a request (four tries of a minute), which then answers with an error.
	 */
	private final int READ_DELAY = 300000;

	/**
	 * Counts the controllers of a full sync that have not yet finished sending commands; it is -1
	 * outside a full sync. removeHandler only sends the final result while it is zero or below, so
	 * a single-controller sync, which decrements it from -1 to -2, is never held back by it.
	 */
	private int _numberOfControllers = -1;

	@Override
	public void processCommand(
			com.brivonix.gigautil.packages.Package pkg,
			ResponserInterface responserInterface) {

		// Stored in the field because the timer task and removeHandler answer through
		// _responserInterface, not through the method parameter.
		_responserInterface = responserInterface;
		// With no dispatcher connected nothing can be synchronized, so the request is returned at
		// once as an error and no sync state is touched.
		if (SocketContainer.getInstance().getAllDispatchers().isEmpty()) {
			pkg.setKeyMsg("ipass.msg.controller.isEmpty");
			pkg.setType(TypeResponseEnum.ERROR);
			_responserInterface.processResponse(pkg);

		} else {

			// The request package is echoed back before any work starts. The real outcome goes out
			// later as a separate package with command 27.
			_responserInterface.processResponse(pkg);
			// Clearing these keeps the error lists of an earlier sync out of this one's result.
			_controllers.clear();
			_controllersWithoutCommunication.clear();
			// Handlers and a count left by a sync that ended in its timeout belong to no sync now.
			_responserInterfaces.clear();
			_numberOfControllers = -1;

			Object object = pkg.getObject();
			// Only one target is synchronized per request, taken in this order: controller, user,
			// hierarchy, operator. A Synchronize with none of them set starts no sync path.
			if (object instanceof Synchronize) {
				Synchronize synchronize = (Synchronize) object;
				if (synchronize.getController() != null) {
					synchronizeController(synchronize.getController(),
							_responserInterface, false);
				} else if (synchronize.getUser() != null) {
					// Reset here because synchronizeUser does not reset it itself. That method
					// only clears it on finding a reachable controller, or a user who needs no
					// controller.
					_allWhithoutCommunication = true;
					synchronizeUser(synchronize.getUser(), _responserInterface,
							false);
				} else if (synchronize.getHierarchy() != null) {
					synchronizeHierarchy(synchronize.getHierarchy(),
							_responserInterface);
				} else if (synchronize.getOperator() != null) {
					synchronizeAll(synchronize.getOperator(),
							_responserInterface);
				}
				// The timeout starts after a sync path has returned, unless that path has already
				// sent its result and stopped the timer.
				synchronized (this) {
					// A path that has already reported has called stopTimer, which cleared the
					// flag, so no timer is left running after the result. Otherwise the 20-minute
					// timeout begins now.
					if (SessionContainer.getInstance().isSynchronizing()) {
						this.startTimer();
					}
				}
			}
		}
	}

	private void synchronizeHierarchy(Hierarchy hierarchy,
			ResponserInterface responseInterface) {

		// Raised before any command goes out, so processCommand starts the timeout once this
		// method returns.
		SessionContainer.getInstance().setSynchronizing(true);
		Log.LOGGER
				.info("Start Synchronized by hierarchy. Get all user of this hierarchy and call the synchronizes by each user");
		SocketContainer.getInstance().addControllerMsg(
				BundleUtil.getMsg("ipass.textarea.msg.sync.byhierarchy"));

		HierarchyBean hierarchyBean = new HierarchyBean();
		UserDAO userDAO = new UserDAO();
		ArrayList<Hierarchy> hierarchies = null;

		// HierarchyBean.list answers with a Package whose object is the list of hierarchies to
		// visit; each one is then handled through its id.
		Package hierarchyPackage = (Package) hierarchyBean.list(hierarchy);
		hierarchies = (ArrayList<Hierarchy>) hierarchyPackage.getObject();
		_allWhithoutCommunication = true;
		_existUsers = false;
		// The users of each hierarchy are listed by hierarchy id, and each user is synchronized
		// with isHierarchy true. As a result synchronizeUser sends no result of its own, and the
		// outcome is decided once, after the loop.
		for (Hierarchy h : hierarchies) {

			ArrayList<User> users = null;
			User user = new User();
			user.setHierarchieId(h.getHierarchyId());
			try {

				users = (ArrayList<User>) userDAO.list(user);

				if (users != null && users.size() > 0) {
					_existUsers = true;
					for (User u : users) {
						this.synchronizeUser(u, responseInterface, true);
					}

				} else {
					try {
						// A hierarchy with no users costs a one-second pause before the next
						// hierarchy is read.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						Log.LOGGER.error("Exception: " + e.getMessage(), e);
					}
				}
			} catch (DAOException daoException) {
				// A failing user read is logged and the loop moves on to the next hierarchy. That
				// hierarchy then counts as having no users.
				Log.LOGGER.error("Exception: " + daoException.getMessage(),
						daoException);
			}

		}

		// Users none of whose controllers could be reached get the "without communication" error,
		// whether or not other hierarchies had no users; with no users at all the hierarchy is
		// reported as without users.
		if (_allWhithoutCommunication && _existUsers) {
			Package packageNotify = new Package();
			packageNotify.setKeyMsg("controller.without.communication");
			// The unreachable controllers are copied through a HashSet into a new list, and that
			// list is the object the client receives.
			List<Controller> tempControllers = new ArrayList<Controller>(
					new HashSet(_controllersWithoutCommunication));
			packageNotify.setObject(tempControllers);
			packageNotify.setId(PackageUtils.getId());
			packageNotify.setType(TypeResponseEnum.ERROR);
			packageNotify.setCommand(27);
			responseInterface.processResponse(packageNotify);
			// Stopping the timer also clears the synchronizing flag, so processCommand starts no
			// timeout after this method returns. When users exist and some controller was
			// reachable, neither branch runs, and removeHandler sends the result once the last
			// command is answered.
			this.stopTimer();

		} else if (!_existUsers) {
			Package packageNotify = new Package();
			packageNotify.setKeyMsg("ipass.hierarchy.without.user");
			packageNotify.setType(TypeResponseEnum.SUCCESS);
			packageNotify.setId(PackageUtils.getId());
			packageNotify.setCommand(27);
			responseInterface.processResponse(packageNotify);
			this.stopTimer();
		}

	}

	/**
	 * Compares one controller with stored data and sends whatever removals and inserts are needed.
	 * isSyncAll is true when this is one controller of a full sync; in that case the shared
	 * counter decides which call reports.
	 */
	public void synchronizeController(Controller controller,
			ResponserInterface responseInterface, boolean isSyncAll) {

		SessionContainer.getInstance().setSynchronizing(true);
		if (controller != null) {
			Log.LOGGER.info(controller.getNumberController()
					+ " : Start Synchronized by controller.");
			SocketContainer
					.getInstance()
					.addControllerMsg(
							BundleUtil
									.getMsg(
											"ipass.textarea.msg.sync.bycontroller",
											new Object[] { controller.getName() }));
		}

		// A controller counts as reachable only when it has an active dispatcher and the session
		// behind responseInterface may address it.
		DispatcherStatus dispatcherStatus = SocketContainer.getInstance()
				.getActiveDispatcherByController(controller.getControllerId());

		if (dispatcherStatus != null
				&& SessionContainer.getInstance().validateDestination(
						responseInterface, controller.getControllerId())) {
			_allWhithoutCommunication = false;

			// Each of the three reads blocks this thread until the controller answers or
			// READ_DELAY passes. A silent controller can therefore hold this thread for up to
			// three waits of five minutes each for timezones and holidays, and more for the user
			// pages.
			ArrayList<Timezone> timezonesFromController = this
					.retrieveTimezonesFromController(controller,
							dispatcherStatus);
			ArrayList<Holiday> holidaysFromController = this
					.retrieveHolidaysFromController(controller,
							dispatcherStatus);
			ArrayList<UserRecover> usersFromController = this
					.retrieveUsersFromController(controller, dispatcherStatus);

			// The stored holiday and timezone lists do not depend on the controller; only the
			// stored users do, through the controller's links.
			ArrayList<Timezone> timezonesFromDAO = this
					.loadTimezonesFromDAO(controller);
			ArrayList<Holiday> holidaysFromDAO = this
					.loadHolidaysFromDAO(controller);
			ArrayList<User> usersFromDAO = this.loadUsersFromDAO(controller);
			// All user-to-controller links are read, for every controller. diffUsers and
			// insertAllUsers filter them by controller id themselves.
			ArrayList<UsersController> usersControllers = this
					.retrieveUsersControllersFromDAO();

			// Comparar os usuarios, feriados e zonas de horario do DAO com o do
			// controller
			ArrayList<Holiday> insertHoliday = new ArrayList<Holiday>();
			ArrayList<Holiday> deleteHoliday = new ArrayList<Holiday>();
			// Each diff fills its insert and delete lists in place. Matched entries are removed
			// from the lists read from the controller, so whatever remains in them becomes the
			// deletions.
			diffHolidays(holidaysFromController, holidaysFromDAO, insertHoliday,
					deleteHoliday);

			ArrayList<Timezone> insertTimezone = new ArrayList<Timezone>();
			ArrayList<Timezone> deleteTimezone = new ArrayList<Timezone>();
			diffTimezones(timezonesFromController, timezonesFromDAO,
					insertTimezone, deleteTimezone);

			ArrayList<User> insertUser = new ArrayList<User>();
			ArrayList<UserRecover> deleteUser = new ArrayList<UserRecover>();
			diffUsers(usersFromController, usersFromDAO, insertUser,
					deleteUser, controller, usersControllers, timezonesFromDAO);

			// Nothing is sent when all six lists are empty, which leads to the nothing-to-change
			// branch below.
			if (insertHoliday.size() > 0 || insertTimezone.size() > 0
					|| insertUser.size() > 0 || deleteHoliday.size() > 0
					|| deleteTimezone.size() > 0 || deleteUser.size() > 0) {
				// Enviar todos os comandos de insert e delete para o controller
				this.removeAllHolidays(controller, dispatcherStatus,
						deleteHoliday);
				this.removeAllTimeZones(controller, dispatcherStatus,
						deleteTimezone);
				this.removeAllUsers(controller, dispatcherStatus, deleteUser);
				// Every removal is queued before any insert. A handler joins _responserInterfaces
				// only when invokeCommand accepted its command.
				this.insertAllHolidays(controller, dispatcherStatus,
						insertHoliday);
				this.insertAllTimesZones(controller, dispatcherStatus,
						insertTimezone);
				this.insertAllUsers(controller, dispatcherStatus, insertUser,
						usersControllers);
				// This counter is shared by all controllers in a full sync, each on its own thread.
				// Once it is zero, removeHandler reports when the last command is answered.
				synchronized (this) {
					_numberOfControllers--;
				}
			} else {

				// With nothing to change, a single-controller sync reports success itself after a
				// one-second pause and ends the sync. No command is outstanding, so removeHandler
				// would never report it.
				if (!isSyncAll) {
					Package packageNotify = new Package();
					packageNotify.setKeyMsg("ipass.msg.sync");
					packageNotify.setId(PackageUtils.getId());
					packageNotify.setCommand(27);
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						Log.LOGGER.error("Exception: " + e.getMessage(), e);
					}
					responseInterface.processResponse(packageNotify);
					this.stopTimer();
				} else {
					// The last controller of a full sync reports, once no command sent to an earlier
					// one is left unanswered.
					boolean last;
					synchronized (this) {
						// Worked example: a full sync of 3 controllers starts the counter at 3,
						// and the threads bring it to 2, 1 and 0. Only the thread that brings it
						// to 0 may report here, and only if no handler is still outstanding;
						// otherwise removeHandler reports on the last answer.
						last = --_numberOfControllers == 0 && _responserInterfaces.isEmpty();
					}
					if (last) {
						notifyFullSyncResult(responseInterface, "ipass.msg.sync");
					}
				}

			}
		} else {
			if (!isSyncAll) {
				Package packageNotify = new Package();
				packageNotify.setKeyMsg("controller.without.communication");
				packageNotify.setType(TypeResponseEnum.ERROR);
				packageNotify.setId(PackageUtils.getId());
				packageNotify.setCommand(27);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					Log.LOGGER.error("Exception: " + e.getMessage(), e);
				}
				responseInterface.processResponse(packageNotify);
				this.stopTimer();
				// Put back to -1, its value outside a full sync, after the error has ended this
				// single-controller sync.
				this._numberOfControllers = -1;
			} else {
				// An unreachable controller that is the last of a full sync reports as the last one
				// with nothing to change does; when none was reachable, as without communication.
				boolean last;
				synchronized (this) {
					// Collected under the lock because several full-sync threads may add at the
					// same time.
					_controllersWithoutCommunication.add(controller);
					last = --this._numberOfControllers == 0 && _responserInterfaces.isEmpty();
				}
				if (last) {
					notifyFullSyncResult(responseInterface,
							_allWhithoutCommunication ? "controller.without.communication" : "ipass.msg.sync");
				}
			}

		}

	}

	/**
	 * The summary the last controller of a full sync sends. Controllers whose commands failed and
	 * unreachable controllers are added so the client receives them as an error list.
	 */
	private void notifyFullSyncResult(ResponserInterface responseInterface, String keyMsg) {
		Package packageNotify = new Package();
		// Controllers that failed earlier and unreachable controllers are merged into _controllers
		// and copied through a HashSet. When there are neither, the package is sent with no object
		// and no type set here.
		if (_controllersWithoutCommunication.size() > 0 || _controllers.size() > 0) {
			packageNotify.setType(TypeResponseEnum.ERROR);
			_controllers.addAll(_controllersWithoutCommunication);
			List<Controller> tempControllers = new ArrayList<Controller>(
					new HashSet(_controllers));
			packageNotify.setObject(tempControllers);
		}
		packageNotify.setKeyMsg(keyMsg);
		packageNotify.setId(PackageUtils.getId());
		packageNotify.setCommand(27);
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
		responseInterface.processResponse(packageNotify);
		// Ends the sync: the timer is cancelled and the synchronizing flag is cleared.
		this.stopTimer();
	}

	/**
	 * Reads every user-to-controller link with an empty filter. A DAO failure is logged and gives
	 * an empty list, and then insertAllUsers finds no link and sends no insert.
	 */
	private ArrayList<UsersController> retrieveUsersControllersFromDAO() {

		ArrayList<UsersController> usersControllerList = new ArrayList<UsersController>();
		UsersController usersController = new UsersController();
		UsersControllerDAO usersControllerDAO = new UsersControllerDAO();

		try {

			usersControllerList.addAll((ArrayList<UsersController>) usersControllerDAO
					.list(usersController));

		} catch (DAOException daoException) {
			Log.LOGGER.error("Exception: " + daoException.getMessage(),
					daoException);
		}

		return usersControllerList;
	}

	/**
	 * Builds the stored users that belong on this controller. Each link with the controller's id
	 * gives a user id, and each user read is kept unless it is blacklisted or a visitor. Its
	 * fingerprints, cards and remote controls are attached so that diffUsers can compare them.
	 */
	private ArrayList<User> loadUsersFromDAO(Controller controller) {
		UserDAO userDAO = new UserDAO();
		UsersControllerDAO usersControllerDAO = new UsersControllerDAO();
		ArrayList<User> users = new ArrayList<User>();
		UsersController usersController = new UsersController();

		FingerPrintDAO fingerPrintDAO = new FingerPrintDAO();
		CardDAO cardDAO = new CardDAO();
		ControlDAO controlDAO = new ControlDAO();
		usersController.getPk().setControllerId(controller.getControllerId());
		try {

			ArrayList<UsersController> usersControllers = (ArrayList<UsersController>) usersControllerDAO
					.list(usersController);
			for (UsersController uc : usersControllers) {
				User user = new User(true);
				user.setUserId(uc.getUserId());
				ArrayList<User> usersDao = (ArrayList<User>) userDAO.list(user);

				for (User u : usersDao) {
					if (!u.isBlacklist() && !u.isVisit()) {
						Fingerprint fp = new Fingerprint();
						Control control = new Control();
						Card card = new Card();
						fp.setUserId(u.getUserId());
						control.setUserId(u.getUserId());
						card.setUserId(u.getUserId());
						ArrayList<Fingerprint> fingerprints = new ArrayList<Fingerprint>();
						ArrayList<Card> cards = new ArrayList<Card>();
						ArrayList<Control> controls = new ArrayList<Control>();

						// A failure while reading these details is logged, and the user is still
						// added with whatever was attached before the failure.
						try {
							fingerprints = (ArrayList<Fingerprint>) fingerPrintDAO
									.list(fp);
							u.setFingerPrints(fingerprints);

							cards = (ArrayList<Card>) cardDAO.list(card);
							u.setCards(cards);

							controls = (ArrayList<Control>) controlDAO
									.list(control);
							u.setRemoteControl(controls);

						} catch (DAOException e) {
							Log.LOGGER.error("Exception: " + e.getMessage(), e);
						}

						users.add(u);
					}
				}
			}

			return users;
		} catch (DAOException userDaoException) {
			// If the link read or a user read fails, the users collected up to that point are
			// returned.
			Log.LOGGER.error("Exception: " + userDaoException.getMessage(),
					userDaoException);
		}

		return users;

	}

	/**
	 * Reads every stored holiday with an empty filter. A read failure gives an empty list, after
	 * which diffHolidays marks every holiday on the controller for removal.
	 */
	private ArrayList<Holiday> loadHolidaysFromDAO(Controller controller) {
		HolidayDAO holidayDAO = new HolidayDAO();
		Holiday holiday = new Holiday();
		ArrayList<Holiday> holidays = new ArrayList<Holiday>();

		try {

			holidays.addAll((ArrayList<Holiday>) holidayDAO.list(holiday));

		} catch (DAOException daoException) {
			Log.LOGGER.error("Exception: " + daoException.getMessage(),
					daoException);
		}

		return holidays;

	}

	/**
	 * Reads every stored timezone with an empty filter. A read failure gives an empty list, so
	 * every valid controller timezone is queued for removal, and diffUsers finds no timezone for
	 * any user.
	 */
	private ArrayList<Timezone> loadTimezonesFromDAO(Controller controller) {

		TimeZoneDAO timeZoneDAO = new TimeZoneDAO();
		Timezone timezone = new Timezone();
		ArrayList<Timezone> timezones = new ArrayList<Timezone>();
		try {
			timezones.addAll((ArrayList<Timezone>) timeZoneDAO.list(timezone));

		} catch (DAOException daoException) {
			Log.LOGGER.error("Exception: " + daoException.getMessage(),
					daoException);
		}

		return timezones;
	}

	/**
	 * Matches each stored holiday to the controller's by day and by month, where the stored month
	 * plus one must equal the controller's month: stored day 25, month 11 matches controller day
	 * 25, month 12. Stored holidays with no match are queued for insert, and controller holidays
	 * left unmatched are queued for removal.
	 */
	private void diffHolidays(ArrayList<Holiday> holidaysFromController,
			ArrayList<Holiday> holidaysFromDAO, ArrayList<Holiday> insert,
			ArrayList<Holiday> delete) {

		Holiday holiday;
		Holiday storedHoliday;
		int size = holidaysFromDAO.size();
		Integer index;
		for (int i = 0; i < size; i++) {
			storedHoliday = holidaysFromDAO.get(i);
			index = null;
			for (Iterator<Holiday> iterator = holidaysFromController.iterator(); iterator
					.hasNext();) {
				holiday = iterator.next();
				if (storedHoliday.getDay().intValue() == holiday.getDay().intValue()
						&& storedHoliday.getMonth().intValue() + 1 == holiday.getMonth().intValue()) {
					index = holidaysFromController.indexOf(holiday);
					break;

				}

			}

			if (index != null) {
				holiday = holidaysFromController.remove(index.intValue());
				if ((storedHoliday.getDay().intValue() != holiday.getDay().intValue())
						|| (storedHoliday.getMonth().intValue() + 1 != holiday.getMonth().intValue())) {
					insert.add(storedHoliday);
				}

			} else {
				insert.add(storedHoliday);
			}
		}
		if (holidaysFromController.size() > 0) {
			// Leftover controller holidays have their month lowered by one before they are queued,
			// so removals carry the month in the stored numbering: controller month 12 is sent as
			// 11. This changes the objects read from the controller.
			for (Holiday h : holidaysFromController) {
				int month = h.getMonth();
				h.setMonth(month - 1);
				delete.add(h);
			}

		}
	}

	/**
	 * Timezones are matched by code alone, and a matched pair is then compared field by field.
	 * Stored timezones that are new or differ are queued for insert unless their code is 0.
	 * Controller timezones that no stored code matched are queued for removal.
	 */
	private void diffTimezones(ArrayList<Timezone> timezonesFromController,
			ArrayList<Timezone> timezonesFromDAO, ArrayList<Timezone> insert,
			ArrayList<Timezone> delete) {

		Timezone timezoneController;
		Timezone timezoneDAO;
		int size = timezonesFromDAO.size();
		Integer index;
		for (int i = 0; i < size; i++) {
			timezoneDAO = timezonesFromDAO.get(i);
			index = null;

			for (Iterator<Timezone> iterator = timezonesFromController
					.iterator(); iterator.hasNext();) {
				timezoneController = iterator.next();
				if (timezoneDAO.getCode().intValue() == timezoneController.getCode().intValue()) {
					index = timezonesFromController.indexOf(timezoneController);
					break;

				}

			}
			

			if (index != null) {
				timezoneController = timezonesFromController.remove(index.intValue());
				// A stored timezone whose code matches is re-sent when the holiday flag or any
				// start or end value differs; an empty day is null on both sides.
				if (!(timezoneDAO.getHoliday().booleanValue() == timezoneController
						.getHoliday().booleanValue()
						&& Objects.equals(timezoneDAO.getSundayStart(), timezoneController.getSundayStart())
						&& Objects.equals(timezoneDAO.getSundayEnd(), timezoneController.getSundayEnd())
						&& Objects.equals(timezoneDAO.getMondayStart(), timezoneController.getMondayStart())
						&& Objects.equals(timezoneDAO.getMondayEnd(), timezoneController.getMondayEnd())
						&& Objects.equals(timezoneDAO.getTuesdayStart(), timezoneController.getTuesdayStart())
						&& Objects.equals(timezoneDAO.getTuesdayEnd(), timezoneController.getTuesdayEnd())
						&& Objects.equals(timezoneDAO.getWednesdayStart(), timezoneController.getWednesdayStart())
						&& Objects.equals(timezoneDAO.getWednesdayEnd(), timezoneController.getWednesdayEnd())
						&& Objects.equals(timezoneDAO.getWednesdayStart(), timezoneController.getWednesdayStart())
						&& Objects.equals(timezoneDAO.getWednesdayEnd(), timezoneController.getWednesdayEnd())
						&& Objects.equals(timezoneDAO.getThursdayStart(), timezoneController.getThursdayStart())
						&& Objects.equals(timezoneDAO.getThursdayEnd(), timezoneController.getThursdayEnd())
						&& Objects.equals(timezoneDAO.getFridayStart(), timezoneController.getFridayStart())
						&& Objects.equals(timezoneDAO.getFridayEnd(), timezoneController.getFridayEnd())
						&& Objects.equals(timezoneDAO.getSaturdayStart(), timezoneController.getSaturdayStart())
						&& Objects.equals(timezoneDAO.getSaturdayEnd(), timezoneController.getSaturdayEnd()))) {
					if(timezoneDAO.getCode() != 0){
						insert.add(timezoneDAO);
					}
						

				}
	

			} else {
				if(timezoneDAO.getCode() != 0){
					insert.add(timezoneDAO);
				}
			}
		}
		if (timezonesFromController.size() > 0) {
			delete.addAll(timezonesFromController);
		}
	}

	private void diffUsers(ArrayList<UserRecover> usersFromController,
			ArrayList<User> usersFromDAO, ArrayList<User> insert,
			ArrayList<UserRecover> delete, Controller controller,
			ArrayList<UsersController> usersControllers,
			ArrayList<Timezone> timezones) {

		User user;
		int size = usersFromDAO.size();
		UserRecover userRecover;
		Integer index;
		for (int i = 0; i < size; i++) {
			user = usersFromDAO.get(i);
			index = null;
			boolean timezoneFound = false;
			Timezone timezone = new Timezone();

			// First finds the user's timezone on this controller: the link whose controller id and
			// user number match, then the stored timezone with that link's timezone id. If none is
			// found, timezone stays a new Timezone, and its code is what the comparisons below
			// use.
			for (Iterator<UsersController> iterator = usersControllers
					.iterator(); iterator.hasNext();) {
				UsersController usersController = iterator.next();
				if (usersController.getPk().getControllerId()
						.equals(controller.getControllerId().intValue())
						&& usersController.getPk().getUserNumber()
								.equals(user.getUserNumber().intValue())) {

					for (Iterator<Timezone> iterator1 = timezones.iterator(); iterator1
							.hasNext();) {
						Timezone tz = iterator1.next();
						if (tz.getTimezoneId().equals(
								usersController.getTimezoneId().intValue())) {
							timezone = tz;
							timezoneFound = true;
							break;
						}
					}

					if (timezoneFound) {
						break;
					}

				}

			}

			// The controller's record is matched by user number and taken out of
			// usersFromController, so the records left after the outer loop are the unmatched
			// ones.
			for (Iterator<UserRecover> iterator = usersFromController
					.iterator(); iterator.hasNext();) {

				userRecover = iterator.next();
				if (user.getUserNumber().intValue() == userRecover.getUserNumber()) {

					index = usersFromController.indexOf(userRecover);
					break;

				}

			}

			if (index != null) {

				userRecover = usersFromController.remove(index.intValue());
				// Vehicle controllers: a different timezone code means the user is reinserted.
				// Otherwise, a different RFID access mode means reinsertion unless one of the
				// user's remote controls carries the controller's mode, and failing that the tag
				// serial is checked.
				if (controller.getModel().intValue() == ControllerModelEnum.VEHICLE
						.getValue().intValue()) {

					if (userRecover.getTimezoneCode() != timezone.getCode()) {

						insert.add(user);
					} else {

						boolean inseridoAntes = false;

						if (!user.getAccessModeRFID().equals(
								userRecover.getAccessMode())) {

							if (user.getRemoteControl() != null
									&& user.getRemoteControl().size() > 0) {
								boolean contemAccessMode = false;
								for (Iterator<Control> iterator2 = user
										.getRemoteControl().iterator(); iterator2
										.hasNext();) {
									Control control = iterator2.next();
									if (control.getAccessMode().equals(
											userRecover.getAccessMode())) {
										contemAccessMode = true;
										break;
									}
								}
								if (!contemAccessMode) {
									inseridoAntes = true;
									insert.add(user);

								}
							} else {
								inseridoAntes = true;
								insert.add(user);

							}
						}

						if (!inseridoAntes) {

							boolean contem = false;
							if (user.getRemoteControl() != null
									&& user.getRemoteControl().size() > 0) {
								for (Iterator<Control> iterator2 = user
										.getRemoteControl().iterator(); iterator2
										.hasNext();) {
									Control control = iterator2.next();
									// The remote control serial is parsed as hexadecimal, and its
									// decimal form is compared with the controller's tag serial:
									// "1A" parses to 26 and is compared with "26".
									Long serial = Long.parseLong(
											control.getSerial(), 16);
									if (String.valueOf(serial).equals(
											userRecover.getTagSerial())) {
										contem = true;
										break;
									}
								}
								if (!contem) {
									insert.add(user);
								}

							} else {
								// A user with no remote controls whose controller record holds a
								// nonzero tag has that record queued for removal instead of being
								// reinserted. Integer.valueOf throws NumberFormatException on a
								// tag that is not a decimal number.
								if (userRecover.getTagSerial() != null
										&& Integer.valueOf(userRecover
												.getTagSerial()) != 0) {

									delete.add(userRecover);

								}
							}

						}

					}
				} else if (controller.getModel().intValue() == ControllerModelEnum.BIOMETRIC
						.getValue().intValue()) {

					// Biometric controllers: the passback, the PIN (the user's password run
					// through CriptoPwdUtil.XORNumber), the fingerprint access mode and the
					// timezone code must all match; otherwise the user is reinserted.
					if (user.getPassback() == userRecover.getAntiPassback()
							&& CriptoPwdUtil.XORNumber(user.getPassword())
									.equals(userRecover.getPin())
							&& user.getAccessModeFP().equals(
									userRecover.getAccessMode())
							&& userRecover.getTimezoneCode() == timezone
									.getCode()) {
						// verifica a questão da biometria
						if (user.getFingerPrints() != null
								&& user.getFingerPrints().size() > 0) {
							// Each stored finger's address, counted from 1, selects a slot in the
							// controller's fingerprint array, so address 1 is slot 0. A panic
							// finger must read 3 there and any other finger 1, and each mismatch
							// queues the user.
							for (Fingerprint fp : user.getFingerPrints()) {
								if (fp.getPanic() != null && fp.getPanic()) {
									if (userRecover.getFingerPrints()[fp
											.getAddress() - 1] != 3) {
										insert.add(user);
									}
								} else {
									if (userRecover.getFingerPrints()[fp
											.getAddress() - 1] != 1) {
										insert.add(user);
									}
								}
							}
						} else {
							// With no stored fingerprints, the user is reinserted if any of the
							// first ten controller slots reads 1 or 3, the same values the stored
							// fingers are checked against above.
							boolean contemBiometria = false;
							for (int k = 0; k < 10; k++) {
								if (userRecover.getFingerPrints()[k] == 1
										|| userRecover.getFingerPrints()[k] == 3) {
									contemBiometria = true;
									break;
								}
							}
							if (contemBiometria) {
								insert.add(user);
							}

						}
					} else {
						insert.add(user);
					}

				} else if (controller.getModel().intValue() == ControllerModelEnum.MIFARE
						.getValue().intValue()) {
					// MIFARE controllers follow the vehicle rules with cards in place of remote
					// controls, and also require the passback and the PIN to match. Card tag ids
					// are parsed as hexadecimal and compared in decimal form, as above.
					if (user.getPassback() == userRecover.getAntiPassback()
							&& CriptoPwdUtil.XORNumber(user.getPassword())
									.equals(userRecover.getPin())
							&& userRecover.getTimezoneCode() == timezone
									.getCode()) {

						boolean inseridoAntes = false;

						if (!user.getAccessModeMifare().equals(
								userRecover.getAccessMode())) {

							if (user.getCards() != null
									&& user.getCards().size() > 0) {
								boolean contemAccessMode = false;
								for (Iterator<Card> iterator2 = user.getCards()
										.iterator(); iterator2.hasNext();) {
									Card card = iterator2.next();
									if (card.getAccessMode().equals(
											userRecover.getAccessMode())) {
										contemAccessMode = true;
										break;
									}
								}
								if (!contemAccessMode) {
									inseridoAntes = true;
									insert.add(user);
								}
							} else {
								inseridoAntes = true;
								insert.add(user);

							}
						}
						if (!inseridoAntes) {
							boolean contem = false;
							if (user.getCards() != null
									&& user.getCards().size() > 0) {
								for (Iterator<Card> iterator2 = user.getCards()
										.iterator(); iterator2.hasNext();) {
									Card card = iterator2.next();
									Long serial = Long.parseLong(
											card.getTagId(), 16);
									if (String.valueOf(serial).equals(
											userRecover.getTagSerial())) {
										contem = true;
										break;
									}
								}
								if (!contem) {
									insert.add(user);
								}

							} else {
								if (userRecover.getTagSerial() != null
										&& Integer.valueOf(userRecover
												.getTagSerial()) != 0) {

									delete.add(userRecover);

								}
							}

						}

					} else {
						insert.add(user);

					}

				}

			} else {

				// A user absent from the controller is inserted only if it has something the model
				// uses: for MIFARE, cards or a password other than 65535; for biometric,
				// fingerprints or such a password; for vehicle, remote controls.
				if (controller.getModel().intValue() == ControllerModelEnum.MIFARE
						.getValue().intValue()) {
					if ((user.getCards() != null && user.getCards().size() > 0)
							|| (user.getPassword() != null && user
									.getPassword() != 65535)) {
						insert.add(user);
					}

				} else if (controller.getModel().intValue() == ControllerModelEnum.BIOMETRIC
						.getValue().intValue()) {
					if ((user.getFingerPrints() != null && user
							.getFingerPrints().size() > 0)
							|| (user.getPassword() != null && user
									.getPassword() != 65535)) {
						insert.add(user);
					}

				} else if (controller.getModel().intValue() == ControllerModelEnum.VEHICLE
						.getValue().intValue()) {
					if (user.getRemoteControl() != null
							&& user.getRemoteControl().size() > 0) {
						insert.add(user);
					}

				}

			}
		}
		// Controller records that matched no stored user are queued for removal.
		if (usersFromController.size() > 0) {
			delete.addAll(usersFromController);
		}
	}

	private ArrayList<UserRecover> retrieveUsersFromController(
			Controller controller, DispatcherStatus dispatcherStatus) {
		UserBI userBI = new UserBI();

		ArrayList<UserRecover> userRecoveries = new ArrayList<UserRecover>();
		Integer initialIndex = 0;
		// This sends up to 1000 requests of 16 slots each, covering slots 1 to 16000, whatever
		// the controller holds. Each request blocks until its handler wakes this thread.
		for (int i = 0; i < 1000; i++) {

			Command command = new Command();
			
			// Slot numbers start at 1: i = 0 asks for slots 1 to 16, i = 1 for 17 to 32, and i =
			// 999 for 15985 to 16000.
			initialIndex =  (i*16)+1;
			command.setCommandType(ControllerConstants.RETRIEVE_USER);
			command.setDestination(controller.getNumberController());
			command.setPayload(userBI.getRetrievePayload(
					initialIndex.shortValue(), 16));
			// A new handler is made for each page, so each wait is on its own monitor, and a
			// notify on an earlier page's handler cannot wake this one.
			RetrieveUserResponseHandler retrieveUserResponseHandler = new RetrieveUserResponseHandler(initialIndex);
			// The lock is taken before the command is sent, so a reply handled on another thread
			// cannot notify before wait begins. Only a sent request is waited for, and at most
			// READ_DELAY: a controller that drops off is answered by no one.
			synchronized (retrieveUserResponseHandler) {
				if (super.invokeCommand(dispatcherStatus, command, new Package(),
						retrieveUserResponseHandler)) {
					try {
						retrieveUserResponseHandler.wait(READ_DELAY);
					} catch (InterruptedException e) {
						Log.LOGGER.error("Exception: " + e.getMessage(), e);
					}
				}
			}

			List<UserRecover> commandReturn = retrieveUserResponseHandler
					.getUsers();
			// No reply, or an error in its place: the rest of the table is not read.
			if (commandReturn == null || retrieveUserResponseHandler.containError()) {
				break;
			}
			// Records that fail validateUserRecover are left out, so diffUsers neither matches
			// them nor deletes them.
			for (UserRecover ur : commandReturn) {
				if (validateUserRecover(ur)) {
					userRecoveries.add(ur);
				}

			}

		}

		return userRecoveries;
	}

	/**
	 * Reads the whole holiday table with one request that has no payload. The holidays get ids 0,
	 * 1, 2 and so on, in the order received.
	 */
	private ArrayList<Holiday> retrieveHolidaysFromController(
			Controller controller, DispatcherStatus dispatcherStatus) {
		Command command = new Command();
		command.setCommandType(ControllerConstants.RETRIEVE_HOLIDAY);
		command.setDestination(controller.getNumberController());
		ArrayList<Holiday> holidays = new ArrayList<Holiday>();
		int index = 0;
		RetrieveHolidayResponseHandler retrieveHolidayResponseHandler = new RetrieveHolidayResponseHandler();
		synchronized (retrieveHolidayResponseHandler) {
			if (super.invokeCommand(dispatcherStatus, command, new Package(),
					retrieveHolidayResponseHandler)) {
				try {
					retrieveHolidayResponseHandler.wait(READ_DELAY);
				} catch (InterruptedException e) {
					Log.LOGGER.error("Exception: " + e.getMessage(), e);
				}
			}
		}
		List<Holiday> commandReturn = retrieveHolidayResponseHandler
				.getHolidays();
		// No reply, or an error in its place: no holiday was read.
		if (commandReturn == null) {
			return holidays;
		}
		for (Holiday h : commandReturn) {
			h.setHolidayId(index);
			holidays.add(h);
			++index;
		}
		return holidays;
	}

	private ArrayList<Timezone> retrieveTimezonesFromController(
			Controller controller, DispatcherStatus dispatcherStatus) {

		TimeZoneBI timeZoneBI = new TimeZoneBI();

		ArrayList<Timezone> timezones = new ArrayList<Timezone>();

		// Reads 64 codes as 8 pages of 8: the request for page k starts at code 8k, and each
		// returned entry gets the code k*8+j, so the fourth entry of page 2 becomes code 19.
		// Timezones with no day values are then dropped by validateTimezones.
		int indexTimeZone = 0;
		for (int k = 0; k < 8; k++) {
			Command commandTimezone = new Command();
			commandTimezone.setCommandType(ControllerConstants.RETRIEVE_TIME_ZONE);

			commandTimezone.setDestination(controller.getNumberController());
			Timezone timezone = new Timezone();
			timezone.setCode(indexTimeZone);

			commandTimezone.setPayload(timeZoneBI.getRetrieveTimezonePayload(
					timezone, 8));
			RetrieveTimezoneResponseHandler retrieveTimezoneResponseHandler = new RetrieveTimezoneResponseHandler();
			synchronized (retrieveTimezoneResponseHandler) {
				if (super.invokeCommand(dispatcherStatus, commandTimezone,
						new Package(), retrieveTimezoneResponseHandler)) {
					try {
						retrieveTimezoneResponseHandler.wait(READ_DELAY);
					} catch (InterruptedException e) {
						Log.LOGGER.error("Exception: " + e.getMessage());
					}
				}
			}
			indexTimeZone += 8;
			ArrayList<Timezone> temp = (ArrayList<Timezone>) retrieveTimezoneResponseHandler.getTimeZones();
			// No reply, an error in its place (an empty list) or a short one: that page is not
			// read.
			if(temp != null && temp.size() >= 8){
				for(int j = 0; j < 8; j++){
					Timezone tz = temp.get(j);
					tz.setCode(k*8+j);
				}
				timezones.addAll(temp);
			}
		}

		return validateTimezones(timezones);

	}

	/**
	 * Sends the users chosen by diffUsers. The links are first narrowed to this controller, and
	 * each user gets one INSERT_USER per link; on biometric controllers an UPLOAD_FP for every
	 * finger comes before it. Blacklisted users and visitors are skipped.
	 */
	private void insertAllUsers(Controller controller,
			DispatcherStatus dispatcherStatus, ArrayList<User> insert,
			ArrayList<UsersController> usersControllers) {
		int numberCT = -1;
		UserBI userBI = new UserBI();
		if (controller != null && controller.getNumberController() != null) {
			numberCT = controller.getNumberController();
			Log.LOGGER.info(numberCT
					+ " : Insert all users.");
		}
		ArrayList<UsersController> uc = new ArrayList<UsersController>();
		for (UsersController usersController : usersControllers) {
			if (usersController.getPk().getControllerId().intValue() == controller
					.getControllerId().intValue()) {
				uc.add(usersController);
			}
		}
		for (User user : insert) {
			ArrayList<UsersController> usersControllersList = new ArrayList<UsersController>();
			for (UsersController usersController : uc) {
				if (usersController.getUserId().intValue() == user.getUserId().intValue()) {
					usersControllersList.add(usersController);
				}
			}
			if (usersControllersList != null) {
				for (UsersController ucItem : usersControllersList) {
					if (!user.isBlacklist() && !user.isVisit()) {
						try {
							if (controller.getModel().intValue() == ControllerModelEnum.BIOMETRIC
									.getValue().intValue()) {

								for (Fingerprint fingerprint : user
										.getFingerPrints()) {
									Command uploadFPCommand = new Command();
									uploadFPCommand
											.setCommandType(ControllerConstants.UPLOAD_FP);
									uploadFPCommand
											.setDestination(controller
													.getNumberController());
									uploadFPCommand.setPayload(userBI
											.getUploadFP(user, dispatcherStatus.getController(),
													fingerprint));
									ResponseHandler handler = new ResponseHandler(
											dispatcherStatus,
											BundleUtil
													.getMsg("ipass.controller.command.addfingerprint"),
											this);
									Log.LOGGER
											.info(numberCT
													+ " : ArrayList(insertAllUsers.UPLOAD_FP) of ResponseHandler.size: "
													+ _responserInterfaces
															.size());
									// Only accepted commands are listed, so removeHandler never
									// waits on a command that was not sent.
									if (super.invokeCommand(dispatcherStatus,
											uploadFPCommand, new Package(),
											handler)) {
										_responserInterfaces.add(handler);
									}

								}

							}
							Command command = new Command();
							command.setCommandType(ControllerConstants.INSERT_USER);
							command.setDestination(controller
									.getNumberController());
							command.setPayload(userBI.getInsertPayload(user,
									controller, ucItem));
							ResponseHandler insertHandler = new ResponseHandler(
									dispatcherStatus,
									BundleUtil
											.getMsg("ipass.controller.command.adduser"),
									this);
							Log.LOGGER
									.info(numberCT
											+ " : ArrayList(insertAllUsers.INSERT_USER) of ResponseHandler.size: "
											+ _responserInterfaces.size());
							if (super.invokeCommand(dispatcherStatus, command,
									new Package(), insertHandler)) {
								_responserInterfaces.add(insertHandler);
							}
						} catch (CommandPayloadException e) {
							Log.LOGGER
									.error("Exception: " + e.getMessage(), e);
							// A payload that cannot be built still gets a handler, which is listed
							// in _responserInterfaces before its reportError is called.
							ResponseHandler insertHandler = new ResponseHandler(
									dispatcherStatus,
									BundleUtil
											.getMsg("ipass.controller.command.adduser"),
									this);
							_responserInterfaces.add(insertHandler);
							Log.LOGGER
									.info(numberCT
											+ " : ArrayList(insertAllUsers.CommandPayloadException) of ResponseHandler.size: "
											+ _responserInterfaces.size());
							insertHandler.reportError();
						}
					}
				}
			}
		}
	}

	private void insertAllHolidays(Controller controller,
			DispatcherStatus dispatcherStatus, ArrayList<Holiday> insert) {
		int numberCT = -1;
		if (controller != null && controller.getNumberController() != null) {
			numberCT = controller.getNumberController();
			Log.LOGGER.info(numberCT
					+ " : Insert all holidays.");
		}
		HolidayBI holidayBI = new HolidayBI();
		for (Holiday h : insert) {

			Command command = new Command();
			command.setCommandType(ControllerConstants.CONFIGURE_HOLIDAY);
			command.setDestination(controller.getNumberController());
			// HolidayBI builds the payload from the stored holiday, with the month in the stored
			// numbering that diffHolidays compared.
			command.setPayload(holidayBI.getConfigureHolidayPayload(h));
			ResponseHandler responseHandler = new ResponseHandler(
					dispatcherStatus,
					BundleUtil.getMsg("ipass.controller.command.addholiday"),
					this);
			Log.LOGGER
					.info(numberCT
							+ " : ArrayList(CONFIGURE_HOLIDAY) of ResponseHandler.size: "
							+ _responserInterfaces.size());
			if (super.invokeCommand(dispatcherStatus, command, new Package(),
					responseHandler)) {
				_responserInterfaces.add(responseHandler);
			}

		}
	}

	private void insertAllTimesZones(Controller controller,
			DispatcherStatus dispatcherStatus, ArrayList<Timezone> insert) {
		int numberCT = -1;
		if (controller != null && controller.getNumberController() != null) {
			numberCT = controller.getNumberController();
			Log.LOGGER.info(numberCT
					+ " : Insert all time zones.");
		}
		TimeZoneBI timeZoneBI = new TimeZoneBI();
		for (Timezone t : insert) {
			// Code 0 is skipped here as well as in diffTimezones.
			if (t.getCode() != 0) {
				Command command = new Command();
				command.setCommandType(ControllerConstants.CONFIGURE_TIME_ZONE);
				command.setDestination(controller.getNumberController());
				command.setPayload(timeZoneBI.getConfigureTimezonePayload(t));
				ResponseHandler responseHandler = new ResponseHandler(
						dispatcherStatus,
						BundleUtil
								.getMsg("ipass.controller.command.configtimezone"),
						this);
				Log.LOGGER
						.info(numberCT
								+ " : ArrayList(CONFIGURE_TIME_ZONE) of ResponseHandler.size: "
								+ _responserInterfaces.size());
				if (super.invokeCommand(dispatcherStatus, command, new Package(),
						responseHandler)) {
					_responserInterfaces.add(responseHandler);
				}
			}
		}
	}

	private void removeAllHolidays(Controller controller,
			DispatcherStatus dispatcherStatus, ArrayList<Holiday> delete) {
		int numberCT = -1;
		HolidayBI holidayBI = new HolidayBI();
		if (controller != null && controller.getNumberController() != null) {
			numberCT = controller.getNumberController();
			Log.LOGGER.info(numberCT
					+ " : Remove all holidays.");
		}
		for (Holiday holiday : delete) {
			Command command = new Command();
			command.setCommandType(ControllerConstants.REMOVE_HOLIDAY);
			command.setDestination(controller.getNumberController());
			// Each removed holiday carries the month already lowered by one in diffHolidays.
			command.setPayload(holidayBI.getRemoveHolidayPayload(holiday));
			ResponseHandler responseHandler = new ResponseHandler(
					dispatcherStatus,
					BundleUtil
							.getMsg("ipass.controller.command.remove.allholidays"),
					this);
			Log.LOGGER
					.info(numberCT
							+ " : ArrayList(REMOVE_ALL_HOLIDAYS) of ResponseHandler.size: "
							+ _responserInterfaces.size());
			if (super.invokeCommand(dispatcherStatus, command, new Package(),
					responseHandler)) {
				_responserInterfaces.add(responseHandler);
			}
		}
	}

	private void removeAllUsers(Controller controller,
			DispatcherStatus dispatcherStatus, ArrayList<UserRecover> delete) {
		int numberCT = -1;
		UserBI userBI = new UserBI();
		if (controller != null && controller.getNumberController() != null) {
			numberCT = controller.getNumberController();
			Log.LOGGER.info(numberCT
					+ " : Remove all users.");
		}
		for (UserRecover ur : delete) {
			User user = new User();
			// A bare User with only the number set is enough to build the REMOVE_USER payload,
			// because the controller's record is identified by user number alone.
			user.setUserNumber(ur.getUserNumber());

			Command command = new Command();
			command.setCommandType(ControllerConstants.REMOVE_USER);
			command.setDestination(controller.getNumberController());
			command.setPayload(userBI.getRemovePayload(user, false));
			ResponseHandler responseHandler = new ResponseHandler(
					dispatcherStatus,
					BundleUtil
							.getMsg("ipass.controller.command.remove.allusers"),
					this);
			Log.LOGGER
					.info(numberCT
							+ " : ArrayList(REMOVE_ALL_USERS) of ResponseHandler.size: "
							+ _responserInterfaces.size());
			if (super.invokeCommand(dispatcherStatus, command, new Package(),
					responseHandler)) {
				_responserInterfaces.add(responseHandler);
			}
		}
	}

	private void removeAllTimeZones(Controller controller,
			DispatcherStatus dispatcherStatus, ArrayList<Timezone> delete) {
		int numberCT = -1;
		if (controller != null && controller.getNumberController() != null) {
			numberCT = controller.getNumberController();
			Log.LOGGER.info(numberCT
					+ " : Remove all time zones.");
		}
		for (Timezone timezone : delete) {	
			try {
				Command command = new Command();
				command.setCommandType(ControllerConstants.REMOVE_ALL_TIME_ZONES);
				command.setDestination(controller.getNumberController());
				// Start and end of the range are both the timezone's own code, so each command
				// clears one code.
				command.setPayload(this.getRemoveAllTimeZonesPayload(timezone.getCode(),timezone.getCode()));
				ResponseHandler responseHandler = new ResponseHandler(
						dispatcherStatus,
						BundleUtil
								.getMsg("ipass.controller.command.remove.alltimezones"),
						this);
				Log.LOGGER
						.info(numberCT
								+ " : ArrayList(REMOVE_ALL_TIME_ZONES) of ResponseHandler.size: "
								+ _responserInterfaces.size());
				if (super.invokeCommand(dispatcherStatus, command,
						new Package(), responseHandler)) {
					_responserInterfaces.add(responseHandler);
				}
				
			} catch (CommandPayloadException e) {
				Log.LOGGER.error("Exception: " + e.getMessage(), e);
				ResponseHandler responseHandler = new ResponseHandler(dispatcherStatus, BundleUtil.getMsg("ipass.controller.command.remove.alltimezones"), this);
				_responserInterfaces.add(responseHandler);
				Log.LOGGER.info(numberCT + " : ArrayList(removeAllTimeZones.CommandPayloadException) of ResponseHandler.size: " + _responserInterfaces.size());
				responseHandler.reportError();
			} 
			
		}
	}

	/**
	 * Reads the user again from storage, removes it from every reachable controller, and then
	 * inserts it on each reachable controller it is linked to. With isHierarchy true this method
	 * sends no result of its own, so synchronizeHierarchy can decide once for all users.
	 */
	private void synchronizeUser(User user,
			ResponserInterface responseInterface, boolean isHierarchy) {

		SessionContainer.getInstance().setSynchronizing(true);
		boolean existUsersControllers = false;
		if (user != null) {
			Log.LOGGER.info("Start Synchronized by Name: " + user.getName());
			SocketContainer
					.getInstance()
					.addControllerMsg(
							BundleUtil
									.getMsg("ipass.textarea.msg.sync.byuser",
											new Object[] { user.getName() }));
		}

		UsersController usersController = new UsersController();
		UsersControllerDAO usersControllerDAO = new UsersControllerDAO();
		ControllerDAO controllerDAO = new ControllerDAO();
		ArrayList<UsersController> usersControllers = null;
		UserBean userBean = new UserBean();

		usersController.setUserId(user.getUserId());
		UserBI userBI = new UserBI();

		Package userPackage = (Package) userBean.list(user);
		ArrayList<User> users = (ArrayList<User>) userPackage.getObject();
		// An empty result means the user could not be read. The sync then ends with a database
		// error and the flag cleared, without waiting for any answer.
		if (users.size() > 0) {
			user = users.get(0);

			try {
				Controller controller = new Controller();

				ArrayList<Controller> controllers = (ArrayList<Controller>) controllerDAO
						.list(controller);

				// The REMOVE_USER goes to every stored controller that is reachable, not only to
				// the linked ones. The inserts that follow reach only the linked controllers.
				for (Controller c : controllers) {					
					DispatcherStatus dispatcherStatus = SocketContainer
							.getInstance().getActiveDispatcherByController(
									c.getControllerId());
					if (dispatcherStatus != null
							&& SessionContainer.getInstance()
									.validateDestination(responseInterface,
											c.getControllerId())) {

						Command command = new Command();
						command.setCommandType(ControllerConstants.REMOVE_USER);
						command.setDestination(dispatcherStatus.getController()
								.getNumberController());
						command.setPayload(userBI.getRemovePayload(user, false));

						ResponseHandler removeHandler = new ResponseHandler(
								dispatcherStatus,
								BundleUtil
										.getMsg("ipass.controller.command.removeuser"),
								this);
						Log.LOGGER
								.info(command.getDestination()
										+ " : ArrayList(synchronizeUser.REMOVE_USER) of ResponseHandler.size: "
										+ _responserInterfaces.size());
						if (super.invokeCommand(dispatcherStatus, command,
								new Package(), removeHandler)) {
							_responserInterfaces.add(removeHandler);
						}
					}
				}

				usersControllers = (ArrayList<UsersController>) usersControllerDAO
						.list(usersController);
				// Blacklisted users and visitors are only removed and are not reinserted anywhere.
				// _allWhithoutCommunication is cleared for them, so no communication error is
				// reported.
				if (!user.isBlacklist() && !user.isVisit()) {
					if (usersControllers != null && usersControllers.size() > 0) {

						existUsersControllers = true;
						for (UsersController uc : usersControllers) {
							Controller controller2 = new Controller();
							controller2.setControllerId(uc.getPk()
									.getControllerId());
							ArrayList<Controller> controllers2 = (ArrayList<Controller>) controllerDAO
									.list(controller2);

							for (Controller c2 : controllers2) {						
								DispatcherStatus dispatcherStatus = SocketContainer
										.getInstance()
										.getActiveDispatcherByController(
												c2.getControllerId());
								if (dispatcherStatus != null
										&& SessionContainer.getInstance()
												.validateDestination(
														responseInterface,
														c2.getControllerId())) {
									try {
										// Cleared before the commands are built, so a reachable
										// controller counts even when its payload fails.
										_allWhithoutCommunication = false;
										if (dispatcherStatus.getController()
												.getModel().intValue() == ControllerModelEnum.BIOMETRIC
												.getValue().intValue()) {

											for (Fingerprint fingerprint : user
													.getFingerPrints()) {
												Command addFingerCommand = new Command();
												addFingerCommand
														.setCommandType(ControllerConstants.UPLOAD_FP);
												addFingerCommand
														.setDestination(dispatcherStatus
																.getController()
																.getNumberController());
												addFingerCommand
														.setPayload(userBI
																.getUploadFP(
																		user,
																		dispatcherStatus
																				.getController(),
																		fingerprint));

												ResponseHandler insertFPHandler = new ResponseHandler(
														dispatcherStatus,
														BundleUtil
																.getMsg("ipass.controller.command.addfingerprint"),
														this);
												Log.LOGGER
														.info(addFingerCommand
																.getDestination()
																+ " : ArrayList(synchronizeUser.UPLOAD_FP) of ResponseHandler.size: "
																+ _responserInterfaces
																		.size());
												if (super.invokeCommand(
														dispatcherStatus,
														addFingerCommand,
														userPackage,
														insertFPHandler)) {
													_responserInterfaces
															.add(insertFPHandler);
												}

											}

										}
										Command insertCommand = new Command();
										insertCommand
												.setCommandType(ControllerConstants.INSERT_USER);
										insertCommand
												.setDestination(dispatcherStatus
														.getController()
														.getNumberController());
										insertCommand.setPayload(userBI
												.getInsertPayload(user, c2, uc));
										ResponseHandler insertHandler = new ResponseHandler(
												dispatcherStatus,
												BundleUtil
														.getMsg("ipass.controller.command.adduser"),
												this);
										Log.LOGGER
												.info(insertCommand
														.getDestination()
														+ " : ArrayList(synchronizeUser.INSERT_USER) of ResponseHandler.size: "
														+ _responserInterfaces
																.size());
										if (super.invokeCommand(
												dispatcherStatus, insertCommand,
												userPackage, insertHandler)) {
											_responserInterfaces
													.add(insertHandler);
										}

									} catch (CommandPayloadException e) {
										Log.LOGGER.error("Exception: "
												+ e.getMessage(), e);
										ResponseHandler insertHandler = new ResponseHandler(
												dispatcherStatus,
												BundleUtil
														.getMsg("ipass.controller.command.adduser"),
												this);
										_responserInterfaces.add(insertHandler);
										Log.LOGGER
												.info(dispatcherStatus
														.getController()
														.getNumberController()
														+ " : ArrayList(synchronizeUser.CommandPayloadException) of ResponseHandler.size: "
														+ _responserInterfaces
																.size());
										insertHandler.reportError();

									}

								} else {
									// Each unreachable linked controller is listed once. The list
									// is sent only if no linked controller was reachable, or else
									// by removeHandler in the final result.
									if (!_controllersWithoutCommunication
											.contains(c2)) {
										_controllersWithoutCommunication
												.add(c2);
									}
								}
							}

						}
					} else {
						// A user with no links needs no controller and is not treated as
						// unreachable. existUsersControllers stays false, which produces the
						// without-user report below.
						_allWhithoutCommunication = false;
					}
				} else {
					if (usersControllers != null && usersControllers.size() > 0) {
						existUsersControllers = true;

					}
					_allWhithoutCommunication = false;
				}

				// Reports here only outside a hierarchy sync. When some controller was reachable,
				// the result comes from removeHandler after the last remove or insert is answered.
				if (!isHierarchy && _allWhithoutCommunication) {
					Package packageNotify = new Package();
					packageNotify.setKeyMsg("controller.without.communication");
					List<Controller> tempControllers = new ArrayList<Controller>(
							new HashSet(_controllersWithoutCommunication));
					packageNotify.setObject(tempControllers);
					packageNotify.setId(PackageUtils.getId());
					packageNotify.setType(TypeResponseEnum.ERROR);
					packageNotify.setCommand(27);
					responseInterface.processResponse(packageNotify);
					this.stopTimer();

				} else if (!isHierarchy && !existUsersControllers) {

					Package packageNotify = new Package();
					packageNotify.setKeyMsg("ipass.hierarchy.without.user");
					packageNotify.setType(TypeResponseEnum.SUCCESS);
					packageNotify.setId(PackageUtils.getId());
					packageNotify.setCommand(27);
					responseInterface.processResponse(packageNotify);
					this.stopTimer();
				}
			} catch (DAOException userDaoException) {
				// A DAO failure ends this method with no report. The synchronizing flag is still
				// set, so processCommand starts the 20-minute timeout, which then ends the sync.
				Log.LOGGER.error(
						"Exception: " + userDaoException.getMessage(),
						userDaoException);
			}
		} else {
			this.stopTimer();
			Package packageNotify = new Package();
			packageNotify.setKeyMsg("ipass.database.user.problem");
			packageNotify.setType(TypeResponseEnum.ERROR);
			packageNotify.setId(PackageUtils.getId());
			packageNotify.setCommand(27);
			SessionContainer.getInstance().setSynchronizing(false);
			_responserInterface.processResponse(packageNotify);
		}

	}

	/**
	 * Starts one NewSynchronizeBI thread per controller of the requesting client's session, one
	 * second apart. Each thread is given this object, so all of them share its lists and its
	 * counter.
	 */
	private void synchronizeAll(Operator operator,
			ResponserInterface responseInterface) {
		SessionContainer.getInstance().setSynchronizing(true);

		Log.LOGGER
				.info("Start full synchronized. Get All controller from operator and call synchronized by controller.");
		SocketContainer.getInstance().addControllerMsg(
				BundleUtil.getMsg("ipass.textarea.msg.sync.all"));

		ControllerDAO controllerDAO = new ControllerDAO();
		ArrayList<Controller> controllers = null;
		SessionContainer sessionContainer = SessionContainer.getInstance();
		// A copy taken under the container's lock: a client connecting meanwhile changes the list.
		ArrayList<SocketHandler> socketHandlers;
		synchronized (sessionContainer) {
			socketHandlers = new ArrayList<SocketHandler>(sessionContainer
					.getSocketHandlers());
		}
		_controllersWithoutCommunication.clear();
		_allWhithoutCommunication = true;
		boolean started = false;
		for (SocketHandler socketHandler : socketHandlers) {
			// Only the session of this operator that is this very client is used; other sessions
			// of the same operator are passed over.
			if (socketHandler.getSession().getOperator().getOperatorId()
					.intValue() == operator.getOperatorId().intValue()) {
				if (responseInterface.equals(socketHandler)) {
					SessionContainer.getInstance().reloadSession(
							socketHandler.getSession(), false);
					// The counter is set before the first thread starts, so no thread can bring it
					// to zero early. With 3 controller ids it starts at 3, and each controller
					// found by the DAO for an id runs its own thread.
					_numberOfControllers = socketHandler.getSession().getControllers().size();
					for (Number number : socketHandler.getSession()
							.getControllers()) {
						Controller controller = new Controller();
						controller.setControllerId(number.intValue());
						try {
							controllers = (ArrayList<Controller>) controllerDAO
									.list(controller);
							for (Controller c : controllers) {
								NewSynchronizeBI newSynchronize = new NewSynchronizeBI(this, c, responseInterface);
								Thread threadSync = new Thread(newSynchronize);
								threadSync.start();
								started = true;
								Thread.sleep(1000);
							}
						} catch (DAOException controllerDaoException) {
							Log.LOGGER.error("Exception: "
									+ controllerDaoException.getMessage(),
									controllerDaoException);
						} catch (InterruptedException e) {
							Log.LOGGER.error("Exception: "
									+ e.getMessage(),
									e);
						}
					}
				}
			}
		}
		
		// With no controller's thread started nothing else reports. Once threads run, the last
		// one to finish reports, whether or not any controller was reachable.
		if (_allWhithoutCommunication && !started) {
			Package packageNotify = new Package();
			packageNotify.setKeyMsg("controller.without.communication");
			// Sends a copy of _controllersWithoutCommunication, which was cleared above and gains
			// entries only from synchronizeController.
			packageNotify.setObject(_controllersWithoutCommunication.clone());
			packageNotify.setId(PackageUtils.getId());
			packageNotify.setType(TypeResponseEnum.ERROR);
			packageNotify.setCommand(27);
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				Log.LOGGER
						.error("Exception: " + e.getMessage(), e);
			}
			responseInterface.processResponse(packageNotify);
			this.stopTimer();
		}
	
	}
	
	
	
	
	private byte[] getRemoveAllTimeZonesPayload(int startTz, int endTz) throws CommandPayloadException {
		byte payload[] = new byte[2];
		// Only the low byte of each code is kept: code 19 gives 0x13, and code 300 would give 300
		// & 0xFF = 44.
		payload[0] = (byte) (startTz & 0xFF);
		payload[1]  = (byte) (endTz  & 0xFF);
		return payload;
	}

	/**
	 * Restarting cancels the old Timer and schedules the timeout again, so the 20 minutes count
	 * from the latest call. removeHandler calls this on every removal that does not finish the
	 * sync.
	 */
	private synchronized void startTimer() {

		if (_timer == null) {
			_timer = new Timer();
		} else {
			_timer.cancel();
			_timer = new Timer();
		}

		_timer.schedule(new TimerTask() {

			@Override
			public void run() {
				// On timeout the client gets a copy of the unreachable list as an error, and the
				// synchronizing flag is cleared. The reply goes to the handler stored in
				// _responserInterface.
				Package packageNotify = new Package();
				packageNotify.setKeyMsg("controller.without.communication");
				packageNotify.setObject(_controllersWithoutCommunication
						.clone());
				packageNotify.setType(TypeResponseEnum.ERROR);
				packageNotify.setId(PackageUtils.getId());
				packageNotify.setCommand(27);
				SessionContainer.getInstance().setSynchronizing(false);
				_responserInterface.processResponse(packageNotify);

			}
		}, DELAY);

	}

	/**
	 * Clears the synchronizing flag as well as the timer. Each final report except the timeout's
	 * own calls this, and processCommand relies on the flag to know whether a timeout is still
	 * needed.
	 */
	private synchronized void stopTimer() {
		if (_timer != null) {
			_timer.cancel();
		}
		_timer = null;
		SessionContainer.getInstance().setSynchronizing(false);
	}

	/**
	 * Runs under the same lock as the counter updates in synchronizeController and as startTimer
	 * and stopTimer.
	 */
	@Override
	public synchronized void removeHandler(ResponserInterface responseHandler,
			boolean error, Controller controller) {

		if (controller != null && controller.getNumberController() != null) {
			Log.LOGGER.info(controller.getNumberController()
					+ " : Remove handler from ArrayList. Size = "
					+ _responserInterfaces.size());
		}
		// The final result goes out when the last outstanding handler is removed and, in a full
		// sync, every controller's thread has sent its commands. Every other removal restarts the
		// timeout.
		if (_responserInterfaces.size() > 0) {
			// Nothing happens when no handler is listed, and then the timer is not restarted
			// either.
			_responserInterfaces.remove(responseHandler);
			// Worked example: a single-controller sync that sent 4 commands restarts the timer on
			// the first 3 removals. The 4th removal empties the list while the counter is -2, so
			// the final result goes out.
			if (_responserInterfaces.size() == 0 && _numberOfControllers <= 0) {
				Package packageNotify = new Package();
				packageNotify.setKeyMsg("ipass.msg.sync");
				if (error || _controllers.size() > 0) {
					packageNotify.setType(TypeResponseEnum.ERROR);
					if (error) {
						// The controller of the handler that just failed is added only here;
						// earlier failures were added in the else branch below.
						_controllers.add(controller);
					}

					List<Controller> tempControllers = new ArrayList<Controller>(
							new HashSet(_controllers));
					packageNotify.setObject(tempControllers);

				}
				if (_controllersWithoutCommunication.size() > 0) {
					packageNotify.setType(TypeResponseEnum.ERROR);
					// Unreachable controllers are merged into the same list, which replaces any
					// object set above.
					_controllers.addAll(_controllersWithoutCommunication);
					List<Controller> tempControllers = new ArrayList<Controller>(
							new HashSet(_controllers));
					packageNotify.setObject(tempControllers);
				}

				packageNotify.setCommand(27);
				packageNotify.setId(PackageUtils.getId());
				_responserInterface.processResponse(packageNotify);
				// The shared state is reset, so the next request starts with empty lists and a
				// counter of -1.
				_controllers.clear();
				_controllersWithoutCommunication.clear();
				_allWhithoutCommunication = true;
				_numberOfControllers = -1; 
				this.stopTimer();

			} else {
				if (error) {
					_controllers.add(controller);
				}
				this.startTimer();
			}
		}

	}

	private boolean validateUserRecover(UserRecover userRecover) {
		// A record whose timezone code and access mode both read 255 is dropped.
		if (userRecover.getTimezoneCode() == 255
				&& userRecover.getAccessMode() == 255) {
			return false;
		}
		return true;
	}

	/**
	 * Keeps only timezones with at least one start or end value. A timezone with all fourteen
	 * values null is dropped, so diffTimezones neither matches it nor queues it for removal.
	 */
	private ArrayList<Timezone> validateTimezones(
			ArrayList<Timezone> timezones) {
		ArrayList<Timezone> validate = new ArrayList<Timezone>();
		for (Iterator<Timezone> iterator = timezones.iterator(); iterator
				.hasNext();) {
			Timezone timezone = iterator.next();
			if (timezone.getSundayStart() != null
					|| timezone.getSundayEnd() != null
					|| timezone.getMondayStart() != null
					|| timezone.getMondayEnd() != null
					|| timezone.getTuesdayStart() != null
					|| timezone.getTuesdayEnd() != null
					|| timezone.getWednesdayStart() != null
					|| timezone.getWednesdayEnd() != null
					|| timezone.getThursdayStart() != null
					|| timezone.getThursdayEnd() != null
					|| timezone.getFridayStart() != null
					|| timezone.getFridayEnd() != null
					|| timezone.getSaturdayStart() != null
					|| timezone.getSaturdayEnd() != null) {
				validate.add(timezone);
			}

		}

		return validate;
	}

	
}
