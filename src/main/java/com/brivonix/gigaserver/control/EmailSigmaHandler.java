/*
 * Runs a background worker that takes queued access logs one at a time and checks each against the
 * rule expressions held by FilterEmailSingleton. For the first rule that matches, it mails an HTML
 * alert to the operators registered for the log's type, posts an event to the Sigma receptor web
 * service, or does both, as the rule enables. Producers call addLog, which appends under this
 * object's monitor and notifies. The run loop waits on that same monitor, removes the head of the
 * queue and hands it to filterLog. Mail settings are read once in the constructor, while the Sigma
 * settings are reread from their own file on every send. The user and controller found for the
 * current log are kept in fields that filterLog refreshes and that the filters, the HTML builder
 * and the Sigma sender then read.
 */
package com.brivonix.gigaserver.control;

import br.com.zenlalin.sigmawebservices.webservices.EventoRecebido;
import br.com.zenlalin.sigmawebservices.webservices.ReceptorEventosWebService;
import br.com.zenlalin.sigmawebservices.webservices.ReceptorEventosWebService_Service;

import com.brivonix.giga.dao.exception.DAOException;
import com.brivonix.giga.dao.impl.ControllerDAO;
import com.brivonix.giga.dao.impl.GroupDAO;
import com.brivonix.giga.dao.impl.LogTypeDAO;
import com.brivonix.giga.dao.impl.OperatorDAO;
import com.brivonix.giga.dao.impl.UserDAO;
import com.brivonix.giga.dao.impl.UsersGroupDAO;
import com.brivonix.giga.dao.impl.UsersPhotoDAO;
import com.brivonix.giga.dao.impl.VehicleDAO;
import com.brivonix.giga.dao.impl.VehiclesPhotoDAO;
import com.brivonix.gigaserver.bean.DoorBean;
import com.brivonix.gigaserver.communication.controllers.SocketContainer;
import com.brivonix.gigautil.constant.LogTypePropertiesList;
import com.brivonix.gigautil.enumerator.ControllerModelEnum;
import com.brivonix.gigautil.util.BundleUtil;
import com.brivonix.gigautil.util.CriptoPwdUtil;
import com.brivonix.gigautil.util.ListUtil;
import com.brivonix.gigautil.util.LogTypeUtil;
import com.brivonix.gigautil.util.ParserUtil;
import com.brivonix.gigautil.util.SigmaUtil;
import com.brivonix.gigautil.vo.Controller;
import com.brivonix.gigautil.vo.Doors;
import com.brivonix.gigautil.vo.Expression;
import com.brivonix.gigautil.vo.Group;
import com.brivonix.gigautil.vo.Log;
import com.brivonix.gigautil.vo.LogControlInfo;
import com.brivonix.gigautil.vo.LogType;
import com.brivonix.gigautil.vo.LogTypeProperties;
import com.brivonix.gigautil.vo.Rule;
import com.brivonix.gigautil.vo.User;
import com.brivonix.gigautil.vo.UsersPhoto;
import com.brivonix.gigautil.vo.Vehicle;
import com.brivonix.gigautil.vo.VehiclesPhoto;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.imageio.ImageIO;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.swing.ImageIcon;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.ws.BindingProvider;

/**
 * One instance owns its queue, its mail settings and the per-log user and controller fields, so it
 * is driven by a single thread running run while other threads only call addLog and
 * stopEmailSigmaHandler.
 */
public class EmailSigmaHandler implements Runnable {

	private static final String ADMIN_DEFAULT_EMAIL = "admin@admin.com";

	/**
	 * Id given to the placeholder user that getUserFromDB builds when no user matches a log;
	 * completeHtml leaves the vehicle and group sections empty for this id.
	 */
	private static final int UNKNOWN_USER = 65535;

	/**
	 * JavaMail session properties; stays null when the config file is missing, empty or marks mail
	 * as disabled, and sendEmail then returns without sending anything.
	 */
	private Properties _properties = null;
	/**
	 * Raw contents of the server config file; sendEmail reads the sender address from its email
	 * key.
	 */
	private Properties _config = null;
	private ControllerDAO _controllerDAO = null;
	private UserDAO _userDAO = null;
	private LogTypeDAO _typeDao = null;
	private OperatorDAO _opDao = null;

	/**
	 * Message and transport for the mail being built. sendEmail creates both and completeHtml
	 * writes the subject and body into message, so completeHtml must only run after sendEmail has
	 * created it.
	 */
	private MimeMessage message = null;
	private Transport transport = null;
	
	/**
	 * Credentials handed to the server by the session's Authenticator; the password is the
	 * decrypted pass value.
	 */
	private String _user = null;
	private String _password = null;

	/**
	 * Cleared by stopEmailSigmaHandler; run checks it before waiting, after each wakeup and before
	 * taking the next log.
	 */
	private boolean _keepAlive = true;

	private LogTypePropertiesList _logTypePropertiesList = null;

	/**
	 * Queue of logs waiting to be filtered, in arrival order; addLog appends at the end and run
	 * removes index 0, both while holding this object's monitor.
	 */
	private ArrayList<Log> _logs = null;
	public static final int TYPE_FILTER = 0;

	/**
	 * User resolved for the log being handled. It is null when filterLog finds no match, and
	 * completeHtml and sendToSigma then call getUserFromDB, which always leaves a user here, a
	 * placeholder if needed.
	 */
	private User _userLog = null;
	
	/**
	 * Controller resolved for the log being handled, or null when no controller has the log's
	 * controller id.
	 */
	private Controller _controllerLog = null;
	
	/**
	 * The DAOs, the empty queue and the mail settings are all set up here on the constructing
	 * thread, and the filter singleton is told to reload its expressions, before run can be
	 * started.
	 */
	public EmailSigmaHandler() {
		this._controllerDAO = new ControllerDAO();
		this._userDAO = new UserDAO();
		this._typeDao = new LogTypeDAO();
		this._opDao = new OperatorDAO();
		this._logs = new ArrayList<Log>();
		this._logTypePropertiesList = new LogTypePropertiesList();
		
		FilterEmailSingleton.getInstance().updateExpressions();
		this.loadEmailProperties();
	}

	@Override
	public void run() {

		while (_keepAlive) {

			com.brivonix.gigautil.util.Log.LOGGER.debug("Email Sigma Handler - keepAlive: " + _keepAlive);

			// Waits on this object's monitor until a log is queued or the handler is stopped; the
			// check and the wait hold the monitor together, so a log queued in between is not missed,
			// and the loop recheck guards against wakeups with nothing queued.
			synchronized (this) {
				while (getLog().isEmpty() && _keepAlive) {
					try {
						wait();
					} catch (InterruptedException e) {
						com.brivonix.gigautil.util.Log.LOGGER.error("Exception: " + e.getMessage());
					}
				}
			}

			// A stop request ends the loop even when logs are still queued, because the wait loop
			// above also exits once the flag is cleared.
			if (!_keepAlive) {
				break;
			}

			// The log is removed under the monitor but filtered outside it, so addLog callers are
			// not blocked while database, mail or web service calls run.
			Log log;
			synchronized (this) {
				log = getLog().remove(0);
			}
			filterLog(log);
		}
	}

	/**
	 * Get system email configuration defined on "config/serverConfig.properties"
	 */
	
	public void loadEmailProperties() {
		// _config is replaced first, so after a missing file it is empty; _properties keeps its
		// previous value, which is null on the first load.
		_config = new Properties();
		String arquivo = "config/serverConfig.properties";
		File f = new File(arquivo);

		CriptoPwdUtil pwdUtil = new CriptoPwdUtil();

		if (!f.exists()) {
			return;
		}

		try {
			_config.load(new FileInputStream(arquivo));
			if (_config.isEmpty()) {
				return;
			}
			// Boolean.parseBoolean is true only for the text true in any letter case, so a missing
			// or misspelt disabled key leaves mail enabled.
			if (Boolean.parseBoolean(_config.getProperty("disabled"))) {
				// e-mail sending disabled
			} else {
				_properties = new Properties();
				_properties.setProperty("mail.transport.protocol", "smtp");
				_properties.put("mail.smtp.user", _config.getProperty("user"));
				// The pass value is decrypted here for the session properties and again below for
				// the Authenticator, with the same CriptoPwdUtil instance.
				_properties.put("mail.smtp.password", pwdUtil.decrypt(_config.getProperty("pass")));
				_properties.put("mail.smtp.host", _config.getProperty("smtp"));
				// This port value is overwritten below by setProperty with the port key from the
				// file.
				_properties.put("mail.smtp.port", "25");
				
				_properties.put("mail.debug", "true");
				_properties.put("mail.smtp.auth", "true");
		
				// The tls and ssl values are copied as text from the file, and JavaMail reads them
				// as booleans.
				_properties.put("mail.smtp.starttls.enable", _config.getProperty("tls"));
				_properties.put("mail.smtp.ssl.enable", _config.getProperty("ssl"));
	
				// With ssl on, the SSL socket factory with fallback off means connections are made
				// over SSL from the start, on the configured port.
				if (Boolean.parseBoolean(_config.getProperty("ssl"))) {
					_properties.setProperty("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
					_properties.setProperty("mail.smtp.socketFactory.fallback", "false");
				}
				_properties.setProperty("mail.smtp.port", _config.getProperty("port"));
				_properties.setProperty("mail.smtp.socketFactory.port", _config.getProperty("port"));	
				// The login handed to the Authenticator is the email key, while mail.smtp.user
				// above holds the user key.
				_user = _config.getProperty("email");
				_password = pwdUtil.decrypt(_config.getProperty("pass"));

			}
		} catch (IOException ex) {
			com.brivonix.gigautil.util.Log.LOGGER.error("Exception: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Builds one sample log for the unknown user and posts it straight to Sigma, bypassing the
	 * queue, the rule filters and mail.
	 */
	public static void main(String[] args) {

		EmailSigmaHandler esh = new EmailSigmaHandler();

		Log log = new Log();
		log.setLogId(5216);
		log.setModel((short) 2);
		log.setTypeId(96);
		log.setControllerId(10);
		log.setUserId(UNKNOWN_USER);
		log.setLogDate(ParserUtil.getTimeStamp(new Date()));
		esh.sendToSigma(log);

	}

	/**
	 * Complete the HTML string to send by email with system default parameters
	 */
	private void completeHtml(Log log) {

		String html = "";
		String divVehicle = "";
		String divGroup = "";
		String userName = "";
		String controllerName = "";
		String userPhone = "";
		String userType = "";

		BufferedImage vehicleDefault = null;
		BufferedImage groupDefault = null;

		LogType logType = new LogType();
		LogTypeDAO logTypeDAO = new LogTypeDAO();

		List<Vehicle> vehicles = null;

		ArrayList<User> usersShared = new ArrayList<User>();
		List<Group> groups = new ArrayList<Group>();
		// Builds the whole multipart body in a fixed order. It resolves the user and controller,
		// turns shared users and vehicles into HTML fragments, assembles the page, then attaches
		// the profile, group and vehicle images under Content-IDs that match the page's cid
		// references. Any DAO, file or mail exception is logged here, and the subject and body are
		// then not set.
		if (log != null) {
			try {
				// Default vehicle image; the same variable is reused later for the temporary
				// vehicle image files.
				File carUser = new File("images/vehicle-grd.png");

				// filterLog has usually set _userLog already. This fetch runs only when it left it
				// null, and then always yields a user, a placeholder if nothing matches.
				if (_userLog == null) {
					getUserFromDB(log);
				}

				if (_userLog != null) {
					userName = _userLog.getName();
					userType = _userLog.getType();
					userPhone = _userLog.getTel();

				}

				// Same fallback for the controller: only looked up when filterLog found none, and
				// it may still stay null.
				if (_controllerLog == null) {
					Controller controller = new Controller();
					controller.setControllerId(log.getControllerId().intValue());

					List<Controller> controllers = this._controllerDAO.list(controller);

					if (controllers != null && controllers.size() > 0) {
						_controllerLog = controllers.get(0);
					}
				}

				if (_controllerLog != null) {
					// For the vehicle controller model the heading shows the name of the door
					// whose address equals the first pressed button, numbered 1 to 4. For example,
					// button2 pressed and a door at address 2 on this controller gives that door's
					// name; with several such doors the last one wins, and with no button pressed
					// the name stays empty.
					if (log.getModel() != null && log.getModel().shortValue() == ControllerModelEnum.VEHICLE.getValue().shortValue()) {
						Doors door = new Doors();
						door.setControllerId(_controllerLog.getControllerId());

						DoorBean doorBean = new DoorBean();
						com.brivonix.gigautil.packages.Package objDoors = (com.brivonix.gigautil.packages.Package) doorBean.list(door);
						ArrayList<Doors> doors = (ArrayList<Doors>) objDoors.getObject();

						if (doors != null && !doors.isEmpty()) {
							LogControlInfo logControlInfo = log.getLogControlInfo();
							int value = -1;
							if (logControlInfo.getButton1()) {
								value = 1;
							} else if (logControlInfo.getButton2()) {
								value = 2;
							} else if (logControlInfo.getButton3()) {
								value = 3;
							} else if (logControlInfo.getButton4()) {
								value = 4;
							}

							if (value != -1) {
								for (Doors d : doors) {
									if (d.getAddress().intValue() == value) {
										if (d.getControllerId().equals(log.getControllerId())) {
											controllerName = d.getName();
										}
									}
								}
							}
						}
					} else {
						// Any other model, or a log without a model, shows the controller's own
						// name.
						controllerName = _controllerLog.getName();
					}
				}

				// The group and vehicle parts created here are replaced by a new instance for each
				// image attached below.
				MimeBodyPart htmlPart = new MimeBodyPart();
				MimeMultipart multipart = new MimeMultipart();
				MimeBodyPart imagePart = new MimeBodyPart();
				MimeBodyPart imageCarPart = new MimeBodyPart();
				MimeBodyPart imageGroupPart = new MimeBodyPart();

				GroupDAO groupDAO = new GroupDAO();

				Number userId = _userLog.getUserId();

				// The placeholder user has no groups or vehicles, so both lists stay empty for it.
				if (userId.intValue() != UNKNOWN_USER) {
					groups = groupDAO.listByUserId(userId.intValue());

					if (groups != null && groups.size() > 0) {

						for (Group group : groups) {

							// usersShared gathers the members of every group the user belongs to,
							// so a person sharing two groups with the user is listed twice.
							usersShared.addAll((new UsersGroupDAO()).listSharedUsers(group.getGroupId().intValue()));

						}

						// i counts only users other than the log's own user, so the cid suffixes
						// run 0, 1, 2 without gaps. The attachment loop below counts the same
						// users in the same order with j, and both must stay in step.
						int i = 0;
						for (User userShared : usersShared) {
							if (!userShared.equals(_userLog)) {

								String cid = "cid:imageGroup-id" + i;
								divGroup += "<div id=\"s-groups\">"
										+ "<div id=\"s-groupPhoto\" class=\"groupPhoto\"><img src='" + cid + "' "
										+ "name=\"imageGroup\" /></div>"
										+ "<div id=\"s-nameGroup\" class=\"nameGroup\">" + userShared.getName() + "<br>"
										+ userShared.getType() + "</div>" + "</div>\n";
								i++;
							}
						}
					}

					vehicles = this.getVehicles(userId.intValue());

					List<VehiclesPhoto> carPhotos = null;

					// This pass writes one cid imageCar-idN block per vehicle, with N counted from
					// 0; the images themselves are produced in the second pass below.
					int i = 0;
					for (Vehicle vehicle : vehicles) {
						carPhotos = new ArrayList<VehiclesPhoto>();
						List<VehiclesPhoto> photos = vehicle.getPhotos();
						if (photos.size() > 0) {

							Number vehiclePhotoId = photos.get(0).getVehiclePhotoId();
							if (vehiclePhotoId != null) {

								byte[] photo = photos.get(0).getPhoto();
								Number vehicleId = vehicle.getVehicleId();

								carPhotos.add(new VehiclesPhoto(vehiclePhotoId, photo, vehicleId));
							}
						} else {
							// The fallback vehicle image is loaded at most once per call and
							// reused for every vehicle that has no photo.
							if (vehicleDefault == null) {
								BufferedImage in = ImageIO.read(carUser.toURI().toURL());

								BufferedImage image = new BufferedImage(in.getWidth(), in.getHeight(),
										BufferedImage.TYPE_INT_ARGB);
								Graphics2D g = image.createGraphics();
								g.drawImage(in, 0, 0, null);
								g.dispose();

								vehicleDefault = image;

							}

							Number vehicleId = vehicle.getVehicleId();

							VehiclesPhoto vehiclesPhoto = new VehiclesPhoto();
							vehiclesPhoto.setPhoto(ParserUtil.imageToByte(vehicleDefault));
							vehiclesPhoto.setVehicleId(vehicleId);

							carPhotos.add(vehiclesPhoto);
						}

						String cid = "cid:imageCar-id" + i;
						divVehicle += "<div id=\"s-vehicle\">"
								+ "<div id=\"s-vehiclePhoto\" class=\"vehiclePhoto\"><img src='" + cid + "' "
								+ "name=\"imageCar\" /></div>"
								+ "<div id=\"s-nameCar\" class=\"nameCar, f-nameCar\">" + vehicle.getModel() + "<br>"
								+ vehicle.getColor() + "</div>" + "</div>\n";
						i++;
					}

				}

				// The log type record supplies the name and description shown in the page and in
				// the subject line.
				logType = logTypeDAO.getSeverityAndEmailInfo(log.getTypeId());

				// The page references cid:image-id for the profile photo and cid:imageCar-idN and
				// cid:imageGroup-idN for the lists. Each reference must match a Content-ID header
				// set on a part attached below.
				html = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" "
						+ "\"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">"
						+ "<html xmlns=\"http://www.w3.org/1999/xhtml\">" + "<head>"
						+ "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />"
						+ "<title>" + BundleUtil.getString("ipass.email.subject") + "</title>" + "<style type=\"text/css\">"
						+ " @charset \"utf-8\";" + "*{ margin:0; padding:0; }"
						+ "#estrutura { width:593px; height:auto; margin:auto; }"
						+ "#s-title { float:left; width:593px; height:24px; background:#a2a2a3; text-align:center; margin-top:10px; margin-bottom:10px; padding:3px 0px 0px 0px; }"
						+ "#s-photo  { float:left; width:171px; height:171px; margin-top:25px; margin-left:15px; margin-bottom:23px; }"
						+ "#s-name { float:left; width:345px; height:32px; margin-top:40px; margin-left:45px; text-align:center; }"
						+ "#s-infoDataPort { float:left; width:345px; height:41px; margin-top:27px; margin-left:45px; text-align:center; }"
						+ "#s-phone { float:left; width:345px; height:39px; margin-top:25px; margin-left:45px; text-align:center; }"
						+ "#s-infoLog { float:left; width:563px; height:53px; margin-top:23px; margin-left:15px; text-align:left; padding:10px 0px 0px 15px; background:#f4f4f4; }"
						+ "#s-imgInfo  { float:left; width:36px; height:36px; margin-top:4px; margin-right:15px; }"
						+ "#title-vehicle { float:left; width:213px; height:22px; background:#a2a2a3; text-align:center; margin-top:15px; margin-bottom:3px; margin-left:15px; padding:2px 0px 0px 0px; }"
						+ "#title-groups { float:left; width:350px; height:22px; background:#a2a2a3; text-align:center; margin-top:15px; margin-bottom:3px; margin-left:15px; padding:2px 0px 0px 0px; }"
						+ "#s-vehicle { float:left; width:213px; height:79px; background:#f4f4f4; text-align:center; margin-bottom:3px; margin-left:15px; }"
						+ "#s-vehiclePhoto { float:left; width:79px; height:79px; }"
						+ "#s-nameCar { float:left; width:134px; height:64px; padding:15px 0px 0px 0px; }"
						+ "#s-groups { float:left; width:350px; height:51px; background:#f4f4f4; text-align:center; margin-bottom:3px; margin-left:15px; }"
						+ "#s-groupPhoto { float:left; width:51px; height:51px; }"
						+ "#s-nameGroup { float:left; width:134px; height:58px; text-align:left; margin-left:15px; padding:6px 0px 0px 0px; }"
						+ "#c-vehicle { float:left; width:213px; height:auto; }"
						+ "#c-groups { float:left; width:350px; height:auto; margin-left:15px; }"
						+ ".font{ color:#6d6e6c; font-size:10pt; font-style:normal; font-family:Tahoma, Geneva, sans-serif; }"
						+ ".font-red{ color:#b83d3d; font-size:10pt; font-style:normal; font-family:Tahoma, Geneva, sans-serif; }"
						+ ".font-gray{ color:#b2b3bc; font-size:10pt; font-style:normal; font-family:Tahoma, Geneva, sans-serif; }"
						+ ".f-title{ color:#FFF; font-size:11pt; font-style:normal; font-family:Tahoma, Geneva, sans-serif; }"
						+ ".f-name{ color:#6d6e6c; font-size:22pt; font-style:normal; font-family:Tahoma, Geneva, sans-serif; }"
						+ ".f-infoDataPort{ color:#b83d3d; font-size:12pt; font-style:normal; font-family:Tahoma, Geneva, sans-serif; }"
						+ ".f-infoTelTipo{ color:#b2b3bc; font-size:10pt; font-style:normal; font-family:Tahoma, Geneva, sans-serif; }"
						+ ".f-infoLog1{ color:#6d6e6c; font-size:16pt; font-style:normal; font-family:Tahoma, Geneva, sans-serif; }"
						+ ".f-infoLog2{ color:#6d6e6c; font-size:10pt; font-style:normal; font-family:Tahoma, Geneva, sans-serif; }"
						+ ".f-nameCar{ color:#6d6e6c; font-size:12pt; font-style:normal; font-family:Tahoma, Geneva, sans-serif; }"
						+ "</style>" + "</head>\n" + "<body>"
						+ "<div id=\"estrutura\" class=\"font\">"
						+ "<b>"
						+ "<div id=\"s-title\" class=\"title, f-title\">" + BundleUtil.getString("ipass.email.title") + "</div>"
						+ "<div id=\"s-photo\" class=\"photo\"><img src='cid:image-id' alt=\"\" name=\"image\" id=\"image\"/>"
						+ "</div>" + "<div id=\"s-name\" class=\"name, f-name\">" + userName + "</div>"
						+ "<div id=\"s-infoDataPort\" class=\"infoDataPort, f-infoDataPort\">"
						+ ParserUtil.getStrTime(log.getLogDate()) + " - " + ParserUtil.getStrDate(log.getLogDate()) + "<br>"
						+ controllerName + "</div>" + "<div id=\"s-phone\">";

				// The phone label appears only when the user has a phone; the placeholder user's
				// phone is empty.
				if (!userPhone.isEmpty()) {
					html += "<span class=\"phone\">Telefone:</span>";
				}

				html += "<span class=\"infoTelTipo, f-infoTelTipo\">" + userPhone + "</span><br>"
						+ "<span class=\"infoTelTipo, f-infoTelTipo\">" + userType + "</span>" + "</div><!--#s-phone-->"
						+ "<div id=\"s-infoLog\">"
						+ "<!--<div id=\"s-imgInfo\"><img src=\"access-authorized.png\" alt=\"\" /></div>-->"
						+ "<div class=\"infoLog, f-infoLog1\"> " + BundleUtil.getLogType(logType.getName())
						+ " </div>" + "<div class=\"infoLog, f-infoLog2\">"
						+ BundleUtil.getLogType(logType.getDescription()) + "</div>" + "</div><!--#s-infoLog-->"
						+ "<div id=\"c-vehicle\">"
						+ "<div id=\"title-vehicle\" class=\"vehicle, f-title\">"
						+ BundleUtil.getString("ipass.email.label.vehicle") + "</div>" + divVehicle + "</div><!--#c-vehicle-->"
						+ "<div id=\"c-groups\">" + "<div id=\"title-groups\" class=\"groups, f-title\">"
						+ BundleUtil.getString("ipass.email.label.group") + "</div>" + divGroup + "</div><!--#c-groups-->" + "</b>"
						+ "</div><!--#estrutura-->" + "</body>" + "</html>";

				// The HTML part goes first in the multipart, and all image parts follow it.
				htmlPart.setContent(html, "text/html");
				multipart.addBodyPart(htmlPart);

				UsersPhotoDAO photoDAO = new UsersPhotoDAO();

				// Stored profile photo bytes are copied to a fixed file in the temporary
				// directory, overwritten on each call; the part below reads the image from that
				// file.
				File perfilUser = new File(System.getProperty("java.io.tmpdir") + "/perfil.png");

				if (_userLog != null) {

					List<UsersPhoto> usersPhotos = photoDAO.list(new UsersPhoto(null, null, userId));

					if (usersPhotos != null && usersPhotos.size() > 0 && usersPhotos.get(0) != null) {

						InputStream in = new ByteArrayInputStream(usersPhotos.get(0).getPhoto());
						FileOutputStream outputStream = new FileOutputStream(perfilUser);

						int read = 0;
						byte[] bytes = new byte[1024];

						while ((read = in.read(bytes)) != -1) {
							outputStream.write(bytes, 0, read);
						}

						outputStream.flush();
						outputStream.close();

					} else {
						// Without a stored photo, the log type's image path is used with its first
						// character dropped, relative to the working directory; for example,
						// /images/x.png becomes images/x.png.
						LogTypeProperties logTypeProperties = _logTypePropertiesList.getLogTypeProperties(log.getTypeId().intValue());
						String pathImageUser = logTypeProperties.getPathImageUser();
						if (pathImageUser != null) {
							perfilUser = new File(pathImageUser.substring(1));
						} else {
							perfilUser =  new File("images/perfil-grd.png");
						}
					}
				} else {
					perfilUser = new File("images/perfil-grd.png");
				}

				// The profile part is attached only when the chosen file exists, so a missing
				// image leaves cid:image-id unresolved instead of failing the mail.
				if (perfilUser.exists()) {
					DataSource fds = new FileDataSource(perfilUser);

					imagePart.setDataHandler(new DataHandler(fds));
					imagePart.setHeader("Content-ID", "image-id");
					imagePart.setDisposition("inline");
					multipart.addBodyPart(imagePart);
				}
				if (userId.intValue() != UNKNOWN_USER) {

					// Groups are fetched again only to decide whether any exist; the users to draw
					// come from usersShared, filled in the first pass.
					groups = groupDAO.listByUserId(userId.intValue());

					List<MimeBodyPart> imageGroupParts = new ArrayList<MimeBodyPart>();

					if (groups != null && groups.size() > 0) {
						int j = 0;

						for (User userShared : usersShared) {

							if (!userShared.equals(_userLog)) {
								// Each other shared user gets a temporary file u-groupJ.png,
								// holding the first photo scaled to 51 by 51 pixels and written in
								// JPEG format.
								File groupUser = new File(System.getProperty("java.io.tmpdir") + "/u-group" + j + ".png");
								FileOutputStream outputStream = new FileOutputStream(groupUser);

								if (userShared.getPhotos().size() > 0) {

									ImageIcon image = new ImageIcon(userShared.getPhotos().get(0).getPhoto());
									Image newImage = image.getImage();
									BufferedImage imageBuffer = new BufferedImage(51, 51, BufferedImage.TYPE_INT_RGB);
									Graphics2D gg = (Graphics2D) imageBuffer.getGraphics();
									try {
										gg.drawImage(newImage, 0, 0, imageBuffer.getWidth(), imageBuffer.getHeight(), null);
									} finally {
										gg.dispose();
									}

									try {
										ImageIO.write(imageBuffer, "jpeg", outputStream);
									} catch (IOException ex) {
										com.brivonix.gigautil.util.Log.LOGGER.error("Exception: " + ex.getMessage(), ex);
									}
								
								} else {
									// Users without photos get the user-white image scaled to 51
									// by 51, loaded at most once per call.
									if (groupDefault == null) {
										File fileGroupDefault = new File("images/user-white.png");

										BufferedImage in = ImageIO.read(fileGroupDefault.toURI().toURL());
										BufferedImage image = new BufferedImage(51, 51, BufferedImage.TYPE_INT_RGB);
										Graphics2D g = image.createGraphics();
										g.drawImage(in, 0, 0, 51, 51, null);
										g.dispose();

										groupDefault = image;
									}
									try {
										ImageIO.write(groupDefault, "jpeg", outputStream);
									} catch (IOException ex) {
										com.brivonix.gigautil.util.Log.LOGGER.error("Exception: " + ex.getMessage(), ex);
									}
								}

								// The file exists as soon as its stream is opened, so j advances
								// once per other shared user, matching the counter used for the
								// markup.
								if (groupUser.exists()) {

									DataSource fds = new FileDataSource(groupUser);
									imageGroupPart = new MimeBodyPart();

									imageGroupPart.setDataHandler(new DataHandler(fds));
									imageGroupPart.setHeader("Content-ID", "imageGroup-id" + j);
									j++;
									imageGroupPart.setDisposition("inline");

									imageGroupParts.add(imageGroupPart);

								} else {
									System.err.println("\n\nNão passou na imagem");
								}
								outputStream.flush();
								outputStream.close();
							}
						}

						// Group images are appended after the profile image, in the order they
						// were built.
						for (int count = 0; count < imageGroupParts.size(); count++) {
							multipart.addBodyPart(imageGroupParts.get(count));
						}
					}

					// Second vehicle pass: it walks the same vehicles in the same order as the
					// markup pass, adding at most one image per vehicle.
					int j = 0;

					for (Vehicle vehicle : vehicles) {

						List<VehiclesPhoto> carPhotos = new ArrayList<VehiclesPhoto>();
						List<VehiclesPhoto> photos = vehicle.getPhotos();
						if (photos.size() > 0) {
							Number vehiclePhotoId = photos.get(0).getVehiclePhotoId();
							if (vehiclePhotoId != null) {

								VehiclesPhoto vehiclesPhoto = new VehiclesPhoto(photos.get(0).getVehiclePhotoId(),
										photos.get(0).getPhoto(), vehicle.getVehicleId());
								carPhotos.add(vehiclesPhoto);
							}
						} else {
							// If the first pass has not loaded the fallback image, it is drawn
							// here at 79 by 79 pixels; either way it is rescaled below.
							if (vehicleDefault == null) {
								BufferedImage in = ImageIO.read(carUser.toURI().toURL());

								BufferedImage image = new BufferedImage(79, 79, BufferedImage.TYPE_INT_ARGB);
								Graphics2D g = image.createGraphics();
								g.drawImage(in, 0, 0, 79, 79, null);
								g.dispose();

								vehicleDefault = image;

							}
							Number vehicleId = vehicle.getVehicleId();

							VehiclesPhoto vehiclesPhoto = new VehiclesPhoto();
							vehiclesPhoto.setPhoto(ParserUtil.imageToByte(vehicleDefault));
							vehiclesPhoto.setVehicleId(vehicleId);

							carPhotos.add(vehiclesPhoto);
						}

						for (VehiclesPhoto photo : carPhotos) {

							// carUser now names the temporary file vehicle-grdJ.png; each vehicle
							// image is redrawn at 79 by 79 pixels and written in JPEG format.
							carUser = new File(System.getProperty("java.io.tmpdir") + "/vehicle-grd" + j + ".png");
							ImageIcon image = new ImageIcon(photo.getPhoto());
							Image newImage = image.getImage();
							BufferedImage imageBuffer = new BufferedImage(79, 79, BufferedImage.TYPE_INT_RGB);
							Graphics2D gg = (Graphics2D) imageBuffer.getGraphics();
							FileOutputStream outputStream = new FileOutputStream(carUser);

							try {
								gg.drawImage(newImage, 0, 0, 79, 79, null);
							} finally {
								gg.dispose();
							}

							try {
								ImageIO.write(imageBuffer, "jpeg", outputStream);
							} catch (IOException ex) {
								com.brivonix.gigautil.util.Log.LOGGER.error("Exception: " + ex.getMessage(), ex);
							}

							if (carUser.exists()) {

								DataSource fds = new FileDataSource(carUser);
								imageCarPart = new MimeBodyPart();

								imageCarPart.setDataHandler(new DataHandler(fds));
								imageCarPart.setHeader("Content-ID", "imageCar-id" + j);
								j++;
								imageCarPart.setDisposition("inline");

								multipart.addBodyPart(imageCarPart);
							} else {
								System.err.println("\n\nNão passou na imagem");
							}

							outputStream.flush();
							outputStream.close();

						}
					}
				}
				// The subject is a bundle pattern filled with the log type name, the user name and
				// the heading name, in that order.
				try {
					String subject = BundleUtil.getString("ipass.email.subject",
							new Object[] { BundleUtil.getLogType(logType.getName()), userName, controllerName });

					message.setSubject(subject);
					message.setContent(multipart, "text/html");
				} catch (MessagingException e) {
					com.brivonix.gigautil.util.Log.LOGGER.error("MessagingException: " + e.getMessage(), e);
				}
			} catch (DAOException e) {
				com.brivonix.gigautil.util.Log.LOGGER.error("DAOException: " + e.getMessage(), e);
			} catch (FileNotFoundException e) {
				com.brivonix.gigautil.util.Log.LOGGER.error("FileNotFoundException: " + e.getMessage(), e);
			} catch (MessagingException e) {
				com.brivonix.gigautil.util.Log.LOGGER.error("MessagingException: " + e.getMessage(), e);
			} catch (IOException e) {
				com.brivonix.gigautil.util.Log.LOGGER.error("IOException: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Looks the user up by the log's user number. If none matches, the filter object itself
	 * becomes a placeholder with the bundle's unknown-user name, an empty type and phone, and
	 * UNKNOWN_USER as its id.
	 */
	private void getUserFromDB(Log log) throws DAOException {
		User user = new User();
		user.setUserNumber(log.getUserId().intValue());

		List<User> users = this._userDAO.list(user);

		if (users != null && users.size() > 0) {
			_userLog = users.get(0);
		} else {
			_userLog = user;
			_userLog.setName(BundleUtil.getString("ipass.email.unknown.user"));
			_userLog.setType("");
			_userLog.setTel("");
			_userLog.setUserId(UNKNOWN_USER);
		}
	}

	/**
	 * Loads the user's vehicles with their photo lists attached; returns an empty list on a database
	 * error.
	 */
	private List<Vehicle> getVehicles(int userId) {
		// Each vehicle's photos are loaded with a separate query, one per vehicle.
		Vehicle filter = new Vehicle();
		filter.setUserId(userId);

		VehicleDAO vehicleDao = new VehicleDAO();
		VehiclesPhotoDAO vehiclesPhotoDAO = new VehiclesPhotoDAO();

		try {
			List<Vehicle> ret = vehicleDao.list(filter);

			for (Vehicle vehicle : ret) {
				VehiclesPhoto filterVP = new VehiclesPhoto();
				filterVP.setVehicleId(vehicle.getVehicleId());
				vehicle.setPhotos(vehiclesPhotoDAO.list(filterVP));
			}

			return ret;
		} catch (DAOException e) {
			com.brivonix.gigautil.util.Log.LOGGER.error("DAOException: " + e.getMessage(), e);
			return new ArrayList<Vehicle>();
		}
	}

	/**
	 * Send the email
	 * 
	 * @param log
	 * @throws DAOException
	 */
	
	private void sendEmail(Log log) throws DAOException {
		// Recipients are the operators registered for this log type; with none, no message is
		// built at all.
		List<String> emails = _opDao.retrieveOperatorsEMailFromType(log.getTypeId());

		if (emails.size() == 0) 
			return;
		// A null _properties means mail is disabled or the config file was missing or empty.
		if(_properties == null){
			return;
		}else {
			try {
				// A new session for each mail, so settings reloaded by loadEmailProperties apply.
				Session mailSession = Session.getInstance(_properties, new Authenticator() {
					protected PasswordAuthentication getPasswordAuthentication() {
						return new PasswordAuthentication(_user, _password);
					}
				});
				
			    mailSession.setDebug(false);
				// transport and message are replaced on each send and kept in fields because
				// completeHtml fills message in.
				transport = mailSession.getTransport();
				message = new MimeMessage(mailSession);

				// The sender address is the email key from the config file, the same value used as
				// the login.
				message.setFrom(new InternetAddress(_config.getProperty("email")));
				
				for (int i = 0; i < emails.size(); i++) {
					if (emails.get(i).equals(ADMIN_DEFAULT_EMAIL)) {
					}
					message.addRecipient(Message.RecipientType.TO, new InternetAddress(emails.get(i)));
				}

				// completeHtml catches its own errors, so sending goes ahead even when it could
				// not set the subject or body.
				completeHtml(log);
				
				com.brivonix.gigautil.util.Log.LOGGER.debug("EMAIL, LOG:" + log.getTypeId().intValue());
				// connect uses the host, port and Authenticator from the session; the transport is
				// closed right after the send.
				transport.connect();
				transport.sendMessage(message, message.getRecipients(Message.RecipientType.TO));
				transport.close();
			} catch (NoSuchProviderException e) {
				com.brivonix.gigautil.util.Log.LOGGER.error("Exception: " + e.getMessage(), e);
			} catch (AddressException e) {
				com.brivonix.gigautil.util.Log.LOGGER.error("Exception: " + e.getMessage(), e);
			} catch (MessagingException e) {
				com.brivonix.gigautil.util.Log.LOGGER.error("Exception: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Callable from any thread. notify wakes the run loop if it is waiting on this monitor, which
	 * is enough because only one thread waits.
	 */
	public synchronized void addLog(Log log) {
		_logs.add(log);
		notify();
	}

	/**
	 * Returns the live queue, not a copy; run only reads and removes from it while holding this
	 * monitor.
	 */
	public synchronized ArrayList<Log> getLog() {
		com.brivonix.gigautil.util.Log.LOGGER.debug("Logs in Email Sigma Handler size: " + _logs.size());
		return _logs;
	}

	/**
	 * Filter this log through the rules configured in the database.
	 * If the log pass trough any rule, call the functions sendToSigma and send Email
	 * 
	 * @param log
	 */
	private void filterLog(Log log) {
		// filter records whether at least one criterion of the current rule was present and
		// passed.
		boolean filter = true;
		boolean sent = false;

		for (Expression expression : FilterEmailSingleton.getInstance().getExpressionsList()) {

			List<Rule> rules = expression.getRules();
			if (rules == null) {
				continue;
			} else {

				com.brivonix.gigautil.util.Log.LOGGER.debug("filtering log " + log.getLogId() + " Rules size: " + rules.size());

				for (Rule rule : rules) {
					// Reset for each rule, so a rule with no criteria at all never matches,
					// because filter stays false.
					filter = false;
					// Rules with neither mail nor Sigma enabled are skipped before any database
					// access.
					if (!rule.getEmailEnabled() && !rule.getSigmaEnabled()) {
						continue;
					}
					com.brivonix.gigautil.util.Log.LOGGER.debug("rule id: " + rule.getRuleId() + ", expression id:" + expression.getId());

					try {
						// The user and controller are fetched again for every rule examined, and
						// these fields are what completeHtml and sendToSigma later read.
						_userLog = getUserLogFromDB(log);
						_controllerLog = getControllerLogFromDB(log);

						Number ruleId = rule.getRuleId();

						// Only one of users, groups or vehicles is tested, in that priority; for
						// example, a rule listing both users and groups is decided on users alone.
						// When no user is found, these criteria are skipped rather than failed.
						if (_userLog != null) {
							if (rule.getUsers().size() > 0) {
								if (!filterUser(_userLog, ruleId)) {
									continue;
								}
								filter = true;
							} else if (rule.getGroups().size() > 0) {
								if (!filterGroup(_userLog, ruleId)) {
									continue;
								}
								filter = true;
							} else if (rule.getVehicles().size() > 0) {
								if (!filterVehicle(_userLog, ruleId)) {
									continue;
								}
								filter = true;
							}
						}

						// Each remaining criterion that the rule defines must pass; the first
						// failure moves on to the next rule.
						if (rule.getDoors().size() > 0) {
							if (!filterDoors(log, rule)) {
								continue;
							}
							filter = true;
						}

						if (rule.getLogTypes().size() > 0) {
							if (!filterLogType(log, rule, ruleId)) {
								continue;
							}
							filter = true;
						}

						if (rule.getSeverities().size() > 0) {
							if (!filterSeverities(log, ruleId)) {
								continue;
							}
							filter = true;
						}

						// A way of 0 means any direction; filterWay handles the nonzero values.
						if (rule.getWay().intValue() != 0) {
							if (!filterWay(_controllerLog, log, rule)) {
								continue;
							}
							filter = true;
						}

						if (!filter) {
							com.brivonix.gigautil.util.Log.LOGGER.debug("Filter FALSE, rule id: " + rule.getRuleId() + ", expression id: "
									+ expression.getId());
							continue;
						}

						com.brivonix.gigautil.util.Log.LOGGER.debug("Filter TRUE, rule id: " + rule.getRuleId() + ", expression id: " + expression.getId());

						if (rule.getEmailEnabled()) {
							sendEmail(log);
						}

						if (rule.getSigmaEnabled()) {
							sendToSigma(log);
						}

						// Only the first matching rule is acted on; the outer loop stops with it.
						sent = true;
						break;

					} catch (DAOException e) {
						com.brivonix.gigautil.util.Log.LOGGER.error("DAOException: " + e.getMessage(), e);
						continue;
					}
				}
			}

			// Later expressions are examined until a rule has been acted on.
			if (sent) {
				break;
			}
		}
	}

	/**
	 * Searches by user number, and attaches the user's groups and vehicles for filterGroup and
	 * filterVehicle. It briefly stores the filter object in _userLog, which the caller then
	 * replaces with the returned value.
	 */
	private User getUserLogFromDB(Log log) throws DAOException {
		this._userLog = new User();
		this._userLog.setUserNumber(log.getUserId().intValue());

		List<User> users = this._userDAO.list(_userLog);

		// filterGroup and filterVehicle read the user's groups and vehicles.
		if (users != null && users.size() > 0) {
			users.get(0).setGroups(new GroupDAO().listByUserId(users.get(0).getUserId()));
			users.get(0).setVehicles(getVehicles(users.get(0).getUserId()));
		}
		return (users != null && users.size() > 0) ? users.get(0) : null;
	}

	/**
	 * Like getUserLogFromDB, it briefly stores the filter object in _controllerLog, and the caller
	 * replaces it with the result or null.
	 */
	private Controller getControllerLogFromDB(Log log) throws DAOException {
		this._controllerLog = new Controller();
		this._controllerLog.setControllerId(log.getControllerId().intValue());

		List<Controller> controllers = this._controllerDAO.list(_controllerLog);

		return (controllers != null && controllers.size() > 0) ? controllers.get(0) : null;
	}

	/**
	 * Checks the user's id against the user ids that the singleton caches for this rule, in a map
	 * keyed by rule id.
	 */
	private boolean filterUser(User user, Number ruleId) {
		boolean ret = false;

		if (FilterEmailSingleton.getInstance().getRulesUsers().get(ruleId).contains(user.getUserId().intValue())) {
			ret = true;
		}

		return ret;
	}

	/**
	 * Passes when any of the user's group ids is in the rule's cached group set; a user with no
	 * groups never passes.
	 */
	private boolean filterGroup(User user, Number ruleId) {
		boolean ret = false;
		List<Number> listGroupId;

		if (user.getGroups() != null) {
			listGroupId = ListUtil.listToNumberList(user.getGroups(), Group.class, "groupId");
		} else {
			listGroupId = new ArrayList<Number>();
		}

		for (Number number : listGroupId) {
			if (FilterEmailSingleton.getInstance().getRulesGroups().get(ruleId).contains(number.intValue())) {
				ret = true;
			}
		}

		return ret;
	}

	/**
	 * Passes when any of the user's vehicle ids is in the rule's cached vehicle set; a user with
	 * no vehicles never passes.
	 */
	private boolean filterVehicle(User user, Number ruleId) {
		boolean ret = false;
		List<Number> listVehicleId;

		if (user.getVehicles() != null) {
			listVehicleId = ListUtil.listToNumberList(user.getVehicles(), Vehicle.class, "vehicleId");
		} else {

			listVehicleId = new ArrayList<Number>();
		}

		for (Number number : listVehicleId) {
			if (FilterEmailSingleton.getInstance().getRulesVehicles().get(ruleId).contains(number.intValue())) {
				ret = true;
			}
		}

		return ret;
	}

	/**
	 * The door to match comes from one of three sources, in order: the first activated door in the
	 * log, parsed as an integer address; for the vehicle model, the pressed button 1 to 4;
	 * otherwise any door on the log's controller. Each case also needs the rule door's controller
	 * id to equal the log's. For example, activated doors "2" with a rule door at address 2 on the
	 * log's controller passes.
	 */
	private boolean filterDoors(Log log, Rule rule) {
		boolean ret = false;

		ArrayList<String> activatedDoors = log.getActivatedDoors();

		if (activatedDoors != null && !activatedDoors.isEmpty()) {
			for (Doors doors : rule.getDoors()) {
				if (doors.getAddress().intValue() == Integer.parseInt(activatedDoors.get(0))
						&& doors.getControllerId().equals(log.getControllerId())) {
					ret = true;
				}
			}
		} else if (log.getModel() != null && log.getModel().shortValue() == ControllerModelEnum.VEHICLE.getValue().shortValue()) {
			LogControlInfo logControlInfo = log.getLogControlInfo();
			int value = -1;
			
			if (logControlInfo.getButton1()) {
				value = 1;
			} else if (logControlInfo.getButton2()) {
				value = 2;
			} else if (logControlInfo.getButton3()) {
				value = 3;
			} else if (logControlInfo.getButton4()) {
				value = 4;
			}
			if (value != -1) {
				for (Doors drs : rule.getDoors()) {
					if (drs.getAddress().intValue() == value) {
						if (drs.getControllerId().equals(log.getControllerId())) {
							ret = true;
						}
					}
				}
			}
		} else {
			// Here the rule passes if it names any address at which the log's controller has a
			// door, whichever door fired.
			Doors door = new Doors();
			door.setControllerId(log.getControllerId());

			DoorBean doorBean = new DoorBean();
			com.brivonix.gigautil.packages.Package objDoors = (com.brivonix.gigautil.packages.Package) doorBean.list(door);
			ArrayList<Doors> doors = (ArrayList<Doors>) objDoors.getObject();
			
			if (doors != null && !doors.isEmpty()) {
				for (Doors drs : rule.getDoors()) {
					for (Doors d : doors) {
						if (drs.getAddress().equals(d.getAddress())) {
							if (drs.getControllerId().equals(log.getControllerId())) {
								ret = true;
							}
						}
					}
				}
			}
		}

		return ret;
	}

	private boolean filterLogType(Log log, Rule rule, Number ruleId) {
		boolean ret = false;

		// The size check repeats the caller's; the log's type id is then looked up in the rule's
		// cached type set.
		if (rule.getLogTypes().size() > 0) {
			if (FilterEmailSingleton.getInstance().getRulesLogTypes().get(ruleId).contains(log.getTypeId().intValue())) {
				ret = true;
			}
		}

		return ret;
	}

	private boolean filterSeverities(Log log, Number ruleId) throws DAOException {
		boolean ret = false;

		// The severity comes from the log type record, with one query per call.
		LogType type = this._typeDao.getSeverityAndEmailInfo(log.getTypeId().intValue());
		
		if (FilterEmailSingleton.getInstance().getRulesSeverities().get(ruleId).contains(type.getSeverity())) {
			ret = true;
		}

		return ret;
	}

	private boolean filterWay(Controller controller, Log log, Rule rule) {
		boolean ret = false;
		String verifyInOrOut;

		if (rule.getWay().intValue() != 0) {

			// LogTypeUtil gives the direction text for this controller and log. Way 1 passes if
			// that text contains the bundle's in label, way 2 if it contains the out label, and
			// any other nonzero way fails.
			verifyInOrOut = LogTypeUtil.verifyInOrOut(controller, log);

			if (rule.getWay().intValue() == 1 && verifyInOrOut.contains(BundleUtil.getString("ipass.simpledetails.controller.type.in"))) {
				ret = true;
			} else if (rule.getWay().intValue() == 2 && verifyInOrOut.contains(BundleUtil.getString("ipass.simpledetails.controller.type.out"))) {
				ret = true;
			}
		}
		
		return ret;
	}

	/**
	 * Builds one EventoRecebido and posts it to the receptor endpoint. The Sigma id goes in the
	 * auxiliary field, the log type id padded by SigmaUtil becomes the code, and the integration
	 * type and protocol are both fixed at 2.
	 */
	private void sendToSigma(Log log) {
		try {
			com.brivonix.gigautil.util.Log.LOGGER.debug("Sending log" + log.getLogId() + " to Sigma");
			ReceptorEventosWebService_Service rewss = new ReceptorEventosWebService_Service();
			ReceptorEventosWebService receptorEventosWebServicePort = rewss.getReceptorEventosWebServicePort();

			EventoRecebido er = new EventoRecebido();

			// The controller is read again here rather than taken from _controllerLog, because
			// main calls this without any filter having run.
			String idSigma = SigmaUtil.getSigmaIDForLogEvent(getControllerLogFromDB(log), log);

			er.setAuxiliar(idSigma);

			er.setCodigo(SigmaUtil.padLeft(log.getTypeId().toString()));

			byte tipoIntegracao = 2;
			er.setTipoIntegracao(tipoIntegracao);
			byte protocol = 2;
			er.setProtocolo(protocol);

			try {
				// The receptor description is the user's name, the placeholder name when no user
				// matches; a DAO error only leaves the description unset.
				if (_userLog == null) {
					getUserFromDB(log);
					er.setDescricaoReceptora(_userLog.getName());
				} else {
					er.setDescricaoReceptora(_userLog.getName());
				}
			} catch (DAOException e) {
				com.brivonix.gigautil.util.Log.LOGGER.error("Exception: " + e.getMessage(), e);
			}

			// The config is read on every call, so edits apply to the next event. A missing file
			// is logged and nothing is sent.
			Properties config = new Properties();
			String filePath = "config/sigmaConfig.properties";
			
			GregorianCalendar c = new GregorianCalendar();
			c.setTime(log.getLogDate());
			
			XMLGregorianCalendar date = DatatypeFactory.newInstance().newXMLGregorianCalendar(c);

			er.setData(date);

			config.load(new FileInputStream(filePath));

			er.setParticao(config.getProperty("ipass.sigma.partition"));
			// Long.parseLong throws NumberFormatException on a missing or non-numeric company
			// value, which the general handler below logs.
			er.setEmpresa(Long.parseLong(config.getProperty("ipass.sigma.company")));
			er.setIdCentral(config.getProperty("ipass.sigma.account"));

			BindingProvider bp = ((BindingProvider) receptorEventosWebServicePort);

			String address = config.getProperty("ipass.sigma.address");
			String port = config.getProperty("ipass.sigma.port");

			// The endpoint URL is a bundle pattern filled with the configured address and port,
			// and it overrides the service's default address.
			String endPointPath = BundleUtil.getString("ipass.sigma.receptor_evento.endpoint", new Object[] { address, port });
			
			bp.getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, endPointPath);

			com.brivonix.gigautil.util.Log.LOGGER.debug("Request: " + er.toString());
			com.brivonix.gigautil.util.Log.LOGGER.debug("Endpoint URL: " + endPointPath);

			String resp = receptorEventosWebServicePort.receberEvento(er);

			com.brivonix.gigautil.util.Log.LOGGER.debug("Response: " + resp);
			
			// Any reply other than ACK is looked up as ipass.sigma plus the reply in lowercase in
			// the message bundle, pushed to the controllers through SocketContainer, and logged.
			if(!resp.equals("ACK")){
				String msg = "Sigma response: " + BundleUtil.getMsg("ipass.sigma." + resp.toLowerCase());
				SocketContainer.getInstance().addControllerMsg(msg);
				com.brivonix.gigautil.util.Log.LOGGER.error("Sigma response: " + resp + " - "  + BundleUtil.getMsg("ipass.sigma." + resp.toLowerCase()));
			}

		} catch (FileNotFoundException e) {
			com.brivonix.gigautil.util.Log.LOGGER.error("FileNotFoundException: " + e.getMessage(), e);
		} catch (IOException e) {
			com.brivonix.gigautil.util.Log.LOGGER.error("IOException: " + e.getMessage(), e);
		} catch (DatatypeConfigurationException e) {
			com.brivonix.gigautil.util.Log.LOGGER.error("DatatypeConfigurationException: " + e.getMessage(), e);
		} catch (DAOException e) {
			com.brivonix.gigautil.util.Log.LOGGER.error("DAOException: " + e.getMessage(), e);
		} catch (Exception e) {
			com.brivonix.gigautil.util.Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
	}

	/**
	 * Stop the infinite loop to interrupt EmailSigmaHandler
	 */
	public void stopEmailSigmaHandler() {
		// Takes effect the next time run checks the flag.
		this._keepAlive = false;
	}
}
