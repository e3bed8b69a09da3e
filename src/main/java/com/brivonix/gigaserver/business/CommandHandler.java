/*
 * Routes client commands to business beans and builds the reply Package for each. The generic
 * create, delete, list, update, search and exist calls go to whatever bean
 * DatabaseCommandDelegate.getInstance picks for the argument, and report calls go to its report
 * bean. Login and logout attach or clear the Session on the caller's SocketHandler, and the
 * monitoring methods flip a flag on each connected session of one operator while keeping
 * SessionContainer's shared counter in step. The remaining methods send SMTP mail configured in
 * config/serverConfig.properties, or validate a door-switch request and tag the reply with command
 * 41.
 */
package com.brivonix.gigaserver.business;

import com.brivonix.giga.dao.exception.DAOException;
import com.brivonix.gigaserver.bean.CommonBean;
import com.brivonix.gigaserver.bean.ControllerBean;
import com.brivonix.gigaserver.bean.OperatorBean;
import com.brivonix.gigaserver.bean.UserBean;
import com.brivonix.gigaserver.bean.VisitBean;
import com.brivonix.gigaserver.communication.Session;
import com.brivonix.gigaserver.communication.SessionContainer;
import com.brivonix.gigaserver.communication.SocketHandler;
import com.brivonix.gigautil.enumerator.TypeResponseEnum;
import com.brivonix.gigautil.packages.Package;
import com.brivonix.gigautil.packages.PackageUtils;
import com.brivonix.gigautil.util.BundleUtil;
import com.brivonix.gigautil.util.CriptoPwdUtil;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.vo.Card;
import com.brivonix.gigautil.vo.Operator;
import com.brivonix.gigautil.vo.SwitchDoor;
import com.brivonix.gigautil.vo.Synchronize;
import com.brivonix.gigautil.vo.Visit;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.SimpleEmail;

/**
 * Classe responsavel por encapsular os comandos tratados pelo server
 * iPass
 *
 */
public class CommandHandler extends CommonBean {


	@Override
	public Object create(Object object) {
		// The same object both selects the bean through the delegate and is passed to it, so its
		// runtime type decides which table or entity the call reaches.
		return DatabaseCommandDelegate.getInstance(object).create(object);
	}

	@Override
	public Object delete(Object object) {
		return DatabaseCommandDelegate.getInstance(object).delete(object);
	}

	@Override
	public Object list(Object object) {
		return DatabaseCommandDelegate.getInstance(object).list(object);
	}

	@Override
	public Object update(Object object) {
		return DatabaseCommandDelegate.getInstance(object).update(object);
	}

	@Override
	public Object search(Object object) {
		return DatabaseCommandDelegate.getInstance(object).search(object);
	}

	/**
	 * Metodo responsavel por encapsular toda a comunicacao para o login no
	 * Sistema
	 *
	 * @param object
	 * @param socketHandler
	 * @return
	 */
	public Package login(Object object, SocketHandler socketHandler) {

		// The Session exists before the login call so the operator bean can work on it. It is
		// attached only when the result is SUCCESS, so a failed attempt leaves whatever session
		// the handler already had.
		Session session = new Session();

		OperatorBean operatorBean = new OperatorBean();

		// The argument must be an Operator, or this cast throws ClassCastException.
		Package returnPackage = (Package) operatorBean.login((Operator) object,
				session);

		if (returnPackage.getType() == TypeResponseEnum.SUCCESS) {
			socketHandler.setSession(session);
		}

		return returnPackage;
	}

	public Object getNextUserNumber() {
		return DatabaseCommandDelegate.getUserBean().getNextUserNumber();
	}

	/**
	 * Metodo responsavel por encapsular toda a comunicacao para recuperar os
	 * relatorios de usuarios por grupo no Sistema
	 *
	 * @param object
	 */
	public Object reportUserByGroup(Object object) {
		return DatabaseCommandDelegate.getReportBean()
				.getUsersByGroup(object);
	}

	/**
	 * Metodo responsavel por encapsular toda a comunicacao para retirar o
	 * operador do Sistema
	 *
	 * @param object
	 * @param socketHandler
	 * @return
	 */
	public Package logout(Object object, SocketHandler socketHandler) {
		// The object argument is ignored and the reply is always SUCCESS with a new package id,
		// even when no session was attached.
		socketHandler.setSession(null);
		Package pack = new Package();
		pack.setType(TypeResponseEnum.SUCCESS);
		pack.setId(PackageUtils.getId());
		return pack;
	}

	/**
	 * Metodo responsavel por encapsular toda a comunicacao para o server e
	 * buscar o relatoro de usuarios por hierarchy
	 *
	 * @param object
	 * @return
	 */
	public Package reportUserByHierarchy(Object object) {
		return DatabaseCommandDelegate.getReportBean()
				.getUsersByHierarchy(object);
	}

	/**
	 * Metodo responsavel por encapsular toda a comunicacao para o server e
	 * buscar o relatoro de usuarios por controller
	 *
	 * @param object
	 * @return
	 */
	public Package reportUserByController(Object object) {
		return DatabaseCommandDelegate.getReportBean()
				.getUsersByController(object);
	}

	/**
	 * Metodo responsavel por encapsular toda a comunicacao para o server e
	 * buscar o relatoro de controllers por user
	 *
	 * @param object
	 * @return
	 */
	public Package reportControllerByUser(Object object) {
		return DatabaseCommandDelegate.getReportBean()
				.getControllersByUser(object);
	}

	public Package listLogsByParam(Object object) {
		return DatabaseCommandDelegate.getReportBean().getLogsbyParams(object);
	}

	/**
	 * Unlike the other report methods, this one lets DAOException propagate to the caller.
	 */
	public Package reportVisit(Object object) throws DAOException {
		return DatabaseCommandDelegate.getReportBean().getReportVisits(object);

	}

	@Override
	public Object exist(Object object) {
		return DatabaseCommandDelegate.getInstance(object).exist(object);
	}

	public Package existByIP(Object object) {
		// A fresh ControllerBean is used directly here, not one picked by the delegate.
		ControllerBean controllerBean = new ControllerBean();
		return (Package) controllerBean.existByIP(object);
	}

	public Package enableMonitoring(Operator operator) {
		// On success the package is returned with no type or key set; only the no-match case marks
		// it ERROR.
		Package pack = new Package();
		boolean isCorrect = false;

		// A copy taken under the container's lock: a client connecting meanwhile changes the list.
		ArrayList<SocketHandler> socketHandlers;
		synchronized (SessionContainer.getInstance()) {
			socketHandlers = new ArrayList<SocketHandler>(SessionContainer.getInstance().getSocketHandlers());
		}
		// The counter is bumped once per matching connection, so an operator logged in on two
		// sockets adds 2.
		for (SocketHandler socketHandler : socketHandlers) {
			if (socketHandler.getSession() != null && socketHandler.getSession().getOperator() != null
					&& socketHandler.getSession().getOperator().equals(operator)) {
				socketHandler.getSession().setMonitoring(true);
				SessionContainer.incrementQuantityIsMonitoring();
				isCorrect = true;
			}
		}
		// No connected session belonged to this operator, matched by Operator.equals.
		if (!isCorrect) {
			pack.setType(TypeResponseEnum.ERROR);
			pack.setKeyMsg("ipass.erro.enable.monitoring");
		}
		return pack;
	}

	public Package disableMonitoring(Operator operator) {
		Package pack = new Package();
		boolean isCorrect = false;

		// A copy taken under the container's lock: a client connecting meanwhile changes the list.
		ArrayList<SocketHandler> socketHandlers;
		synchronized (SessionContainer.getInstance()) {
			socketHandlers = new ArrayList<SocketHandler>(SessionContainer.getInstance().getSocketHandlers());
		}
		for (SocketHandler socketHandler : socketHandlers) {
			if (socketHandler != null && socketHandler.getSession() != null
					&& socketHandler.getSession().getOperator() != null
					&& socketHandler.getSession().getOperator().equals(operator)) {
				socketHandler.getSession().setMonitoring(false);
				// Decrements once per matching connection, mirroring enableMonitoring's
				// per-session count.
				SessionContainer.decrementQuantityIsMonitoring();
				isCorrect = true;
			}
		}
		if (!isCorrect) {
			pack.setType(TypeResponseEnum.ERROR);
			pack.setKeyMsg("ipass.erro.disable.monitoring");
		}
		return pack;
	}

	/**
	 * Anything that is not a Synchronize is echoed back with no type or key set.
	 */
	public Package synchronize(Object object) {
		Package pack = new Package();

		if (object instanceof Synchronize) {
			Synchronize syncVO = (Synchronize) object;

			VisitBean visitBean = (VisitBean) DatabaseCommandDelegate.getInstance(new Visit());
			// Pending visits are activated for every Synchronize request before its kind is
			// checked, including one that ends up as ERROR.
			visitBean.updateVisitsToActivate();

			// The first non-null field wins in the order controller, user, hierarchy, operator;
			// for example, with both user and hierarchy set, the key is the user one.
			if (syncVO.getController() != null) {
				pack.setKeyMsg("ipass.msg.start.sync.controller");
			} else if (syncVO.getUser() != null) {
				pack.setKeyMsg("ipass.msg.start.sync.user");
			} else if (syncVO.getHierarchy() != null) {
				pack.setKeyMsg("ipass.msg.start.sync.hierarchy");
			} else if (syncVO.getOperator() != null) {
				pack.setKeyMsg("ipass.msg.start.sync.total");
			} else {
				// No target was given, so ERROR is returned without a message key.
				pack.setType(TypeResponseEnum.ERROR);
			}
		}

		pack.setObject(object);
		return pack;
	}

	public Package readMifare(Object object) {
		Package pack = new Package();
		// The message key is set even when the tag id is null and the type is ERROR; a non-Card
		// object is echoed with neither type nor key.
		if (object instanceof Card) {
			Card card = (Card) object;
			if (card.getTagId() == null) {
				pack.setType(TypeResponseEnum.ERROR);
			}
			pack.setKeyMsg("ipass.msg.read.mifare.tagid");
		}
		pack.setObject(object);
		return pack;
	}

	public Package writeMifare(Object object) {
		Package pack = new Package();
		if (object instanceof Card) {
			Card card = (Card) object;
			if (card.getTagId() == null) {
				pack.setType(TypeResponseEnum.ERROR);
			}
			// Same rule as readMifare: the key is kept alongside an ERROR for a missing tag id.
			pack.setKeyMsg("ipass.msg.write.mifare.tagid");
		}
		pack.setObject(object);
		return pack;
	}

	public Package changePassword(Object object) {

		Package returnPack = new Package();

		Properties itens = new Properties();
		// This relative path resolves against the process's working directory.
		String arquivo = "config/serverConfig.properties";

		File f = new File(arquivo);
		CriptoPwdUtil pwd = new CriptoPwdUtil();
		if (!f.exists()) {
			returnPack.setType(TypeResponseEnum.ERROR);
			returnPack.setKeyMsg("ipass.smtp.fileNotFound");
			return returnPack;
		}

		try {
			itens.load(new FileInputStream(arquivo));
			if (itens.isEmpty()) {
				returnPack.setType(TypeResponseEnum.ERROR);
				returnPack.setKeyMsg("ipass.smtp.fileIsEmpty");
				return returnPack;
			} else if (Boolean.parseBoolean(itens.getProperty("disabled"))) {
				returnPack.setType(TypeResponseEnum.ERROR);
				returnPack.setKeyMsg("ipass.smtp.disabled");
				return returnPack;
			}
		} catch (IOException ex) {
			Log.LOGGER.error("Exception: " + ex.getMessage(), ex);
			// The exception's own message becomes the key sent back to the client.
			returnPack.setKeyMsg(ex.getMessage());
			returnPack.setType(TypeResponseEnum.ERROR);
			Log.LOGGER.warn(ex);
			return returnPack;
		}

		// The lookup filters on username alone. This same object later carries the new password
		// into updatePassword.
		Operator user = new Operator();
		user.setUserName(((Operator) object).getUserName());

		Package pacote = (Package) DatabaseCommandDelegate.getOperatorBean()
				.list(user);

		@SuppressWarnings("unchecked")
		List<Operator> list = (ArrayList<Operator>) pacote.getObject();

		if (list.size() > 0) {
			Operator operator = list.get(0);
			if (operator.getEmail() != null) {
				try {

					if (Boolean.parseBoolean(itens.getProperty("disabled"))) {
						returnPack.setKeyMsg("ipass.smtp.disabled");
					} else {

						// The server chooses the new password (12 digits), so that only the mailbox
						// the operator's record names learns it, whoever asks for the change.
						SecureRandom random = new SecureRandom();
						String pass = "";
						// Each pass appends one digit from 0 to 9, so the password is always 12
						// characters long, giving 10^12 possible values.
						for (int i = 0; i < 12; i++) {
							pass += random.nextInt(10);
						}
						user.setPassword(pass);

						SimpleEmail email = new SimpleEmail();
						email.setHostName(itens.getProperty("smtp"));
						email.addTo(operator.getEmail());
						email.setFrom(itens.getProperty("email"));
						email.setAuthentication(itens.getProperty("user"),
								pwd.decrypt(itens.getProperty("pass")));
						// Integer.parseInt throws NumberFormatException for a missing or
						// non-numeric port, and the same holds for a missing tls or ssl value
						// through equals; neither is caught here.
						email.setSmtpPort(Integer.parseInt(itens.getProperty("port")));
						email.setTLS(itens.getProperty("tls")
								.equals("true"));
						email.setSSL(itens.getProperty("ssl")
								.equals("true"));
						email.setSubject(BundleUtil
								.getMsg("ipass.email.password.subject"));

						String msg = BundleUtil
								.getMsg("ipass.email.password.msg", new Object[] {
								operator.getName(),
								operator.getUserName(),
								user.getPassword()

								});

						email.setMsg(msg);
						// The mail goes out before the database update, so an EmailException skips
						// updatePassword and the stored password is kept. A DAOException after a
						// successful send still yields ERROR.
						email.send();
						DatabaseCommandDelegate.getOperatorBean().updatePassword(
								user);

						returnPack.setKeyMsg("success");
						// On success the reply carries the address the password was sent to.
						returnPack.setObject(operator.getEmail());
					}

				} catch (EmailException e) {
					// A mail failure only sets a key, and the type is left unset rather than
					// ERROR.
					returnPack.setKeyMsg("ipass.smtp.wrongConfig");
					Log.LOGGER.debug(e);
				} catch (DAOException e) {
					returnPack.setType(TypeResponseEnum.ERROR);
					returnPack.setKeyMsg("ipass.operator.passwordChange.error");
					Log.LOGGER.error("Exception: " + e.getMessage(), e);
				}
			} else {
				// An operator with no email address gets the same key as an unknown username.
				returnPack.setKeyMsg("ipass.operator.username.notfound");
			}
		} else {
			returnPack.setKeyMsg("ipass.operator.username.notfound");
		}

		return returnPack;
	}

	/**
	 * Mails a fixed update notice to the operator whose id is 1, using the same config checks as
	 * changePassword.
	 */
	public Package sendNewUpdateToAdmin() {

		Package returnPack = new Package();

		Properties itens = new Properties();
		String arquivo = "config/serverConfig.properties";

		CriptoPwdUtil pwd = new CriptoPwdUtil();

		File f = new File(arquivo);
		if (!f.exists()) {
			returnPack.setType(TypeResponseEnum.ERROR);
			returnPack.setKeyMsg("ipass.smtp.fileNotFound");
			return returnPack;
		}

		try {
			itens.load(new FileInputStream(arquivo));
			if (itens.isEmpty()) {
				returnPack.setType(TypeResponseEnum.ERROR);
				returnPack.setKeyMsg("ipass.smtp.fileIsEmpty");
				return returnPack;
			} else if (Boolean.parseBoolean(itens.getProperty("disabled"))) {
				returnPack.setType(TypeResponseEnum.ERROR);
				returnPack.setKeyMsg("ipass.smtp.disabled");
				return returnPack;
			}
		} catch (IOException ex) {
			Log.LOGGER.error("Exception: " + ex.getMessage(), ex);
			returnPack.setKeyMsg(ex.getMessage());
			returnPack.setType(TypeResponseEnum.ERROR);
			Log.LOGGER.warn(ex);
			return returnPack;
		}

		Operator user = new Operator();
		user.setOperatorId(1);

		Package pacote = (Package) DatabaseCommandDelegate.getOperatorBean()
				.list(user);

		@SuppressWarnings("unchecked")
		List<Operator> list = (ArrayList<Operator>) pacote.getObject();

		// When no operator with id 1 exists, the package is returned with neither type nor key.
		if (list.size() > 0) {
			Operator operator = list.get(0);
			if (operator.getEmail() != null) {
				try {

					if (Boolean.parseBoolean(itens.getProperty("disabled"))) {
						returnPack.setKeyMsg("ipass.smtp.disabled");
					} else {

						SimpleEmail email = new SimpleEmail();
						email.setHostName(itens.getProperty("smtp"));
						email.addTo(operator.getEmail());
						email.setFrom(itens.getProperty("email"));
						email.setAuthentication(itens.getProperty("user"),
								pwd.decrypt(itens.getProperty("pass")));
						email.setSmtpPort(Integer.parseInt(itens.getProperty("port")));
						email.setTLS(itens.getProperty("tls")
								.equals("true"));
						email.setSSL(itens.getProperty("ssl")
								.equals("true"));
						email.setSubject(BundleUtil
								.getMsg("ipass.email.update.subject"));

						String msg = BundleUtil
								.getMsg("ipass.email.update.msg");

						email.setMsg(msg);
						email.send();

						returnPack.setKeyMsg("success");

					}

				} catch (EmailException e) {
					returnPack.setKeyMsg("ipass.smtp.wrongConfig");
					Log.LOGGER.debug(e);
				}
			} else {
				// Unlike changePassword, a missing email address here is marked ERROR.
				returnPack.setKeyMsg("ipass.operator.username.notfound");
				returnPack.setType(TypeResponseEnum.ERROR);
			}
		}

		return returnPack;
	}

	/**
	 * The checks run in this order: password and controller hierarchies, time zone, holiday,
	 * access mode. The first one that fails picks the error key, and the later checks are skipped.
	 */
	public Package switchDoorForUser(Object object) {
		Package pack = new Package();
		boolean isError = false;

		SwitchDoor switchDoor = (SwitchDoor) object;

		// A null request returns an empty package with no type, command or object.
		if (switchDoor != null) {

			UserBean userBean = new UserBean();

			String msg = userBean.checkPasswordAndHierarchiesController(switchDoor.getUser());
			// Only this exact success key lets the request through; any other message, or null, is
			// reported as access denied.
			if (msg != null && "ipass.switchDoor.password.success".equals(msg)) {

				if (userBean.checkTimeZoneByUser(switchDoor.getUser())) {
					if (userBean.checkHoliday(switchDoor.getUser())) {
						if (userBean.validateAccessMode(switchDoor.getUser())) {
							// send command to controller
							pack.setObject(switchDoor);
							pack.setType(TypeResponseEnum.SUCCESS);
							// Both success and error replies carry command 41 and the original
							// SwitchDoor object.
							pack.setCommand(41);
							pack.setKeyMsg(msg);
						} else {
							isError = true;
							pack.setKeyMsg("ipass.switchDoor.accessmode");
						}
					} else {
						isError = true;
						pack.setKeyMsg("ipass.switchDoor.holiday");
					}
				} else {
					isError = true;
					pack.setKeyMsg("ipass.switchDoor.timezone");
				}
			} else {
				isError = true;
				pack.setKeyMsg("ipass.switchDoor.access.denied");
			}

		}

		if (isError) {
			pack.setObject(switchDoor);
			pack.setType(TypeResponseEnum.ERROR);
			pack.setCommand(41);
		}

		return pack;
	}

}
