/*
 * Handles log record requests through LogDAO and passes each newly stored log to an
 * EmailSigmaHandler that runs on its own thread. The constructor calls getEmailSigmaHandler, so
 * the handler thread starts as soon as the bean is built, and later calls reuse that handler. The
 * list, search, update, delete and exist methods wrap the DAO result, or an error, in a Package
 * response. The class also converts an image to fixed-size JPEG bytes and maps access-control
 * flags to a localized mode label.
 */
package com.brivonix.gigaserver.bean;

import com.brivonix.giga.dao.exception.DAOException;
import com.brivonix.giga.dao.impl.LogDAO;
import com.brivonix.gigaserver.control.EmailSigmaHandler;
import com.brivonix.gigautil.packages.Package;
import com.brivonix.gigautil.util.BundleUtil;
import com.brivonix.gigautil.vo.Log;
import com.brivonix.gigautil.vo.LogControlInfo;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

public class LogBean extends CommonBean {

	private LogDAO _dao = null;
	private EmailSigmaHandler _emailSigmaHandler = null;

	public LogBean() {
		_dao = new LogDAO();
		getEmailSigmaHandler();
	}

	@Override
	public Object create(Object vo) {

		Package response = getInstanceResponse("ipass.log.create");
		Log ret = null;

		try {
			Log log = (Log) vo;
			ret = (Log) _dao.create(log);

			// The log is handed to the handler only after it has been stored, so the handler
			// receives the stored copy returned by the DAO.
			verifyAndSendEmail(ret);

			response.setObject(ret);
		} catch (DAOException e) {
			if (ret != null && ret.getUserId() != null) {
				try {
					_dao.delete(ret);
				} catch (DAOException e1) {
					com.brivonix.gigautil.util.Log.LOGGER.error("Exception: " + e.getMessage(), e);
				}
			}

			fillErrorResponse(response);
			com.brivonix.gigautil.util.Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}

		return response;
	}

	private void verifyAndSendEmail(Log log) {

		// addLog wakes the handler thread waiting on the same object.
		getEmailSigmaHandler().addLog(log);
	}

	/**
	 * Draws the image at the origin of a 79 by 79 RGB canvas and encodes the canvas as JPEG. A
	 * larger image is cropped to the top-left 79 by 79 pixels, and a smaller one leaves the
	 * uncovered area black, the default of a new TYPE_INT_RGB image.
	 */
	public byte[] imageToByte(Image image) {
		BufferedImage bi = new BufferedImage(79, 79, BufferedImage.TYPE_INT_RGB);
		Graphics bg = bi.getGraphics();
		// With a null observer, drawImage paints only the part of the image that is already
		// loaded.
		bg.drawImage(image, 0, 0, null);
		bg.dispose();

		// Escreve a imagem para uma saida de dados
		ByteArrayOutputStream buff = new ByteArrayOutputStream();
		try {
			ImageIO.write(bi, "JPG", buff);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// If encoding fails, the stack trace is printed and whatever bytes were written so far are
		// returned, possibly none.
		return buff.toByteArray();
	}

	@SuppressWarnings("unused")
	private String getMode(LogControlInfo logControlInfo) {

		if (logControlInfo != null) {
			if (logControlInfo.getButton1())
				return BundleUtil.getString("ipass.mode.access.button", new Object[]{1});
			else if (logControlInfo.getButton2())
				return BundleUtil.getString("ipass.mode.access.button", new Object[]{2});
			else if (logControlInfo.getButton3())
				return BundleUtil.getString("ipass.mode.access.button", new Object[]{3});
			else if (logControlInfo.getButton4())
				return BundleUtil.getString("ipass.mode.access.button", new Object[]{4});
			else if (logControlInfo.getControlOrigin())
				return BundleUtil.getString("ipass.mode.access.origin");
			else if (logControlInfo.getFirstReader())
				return BundleUtil.getString("ipass.mode.access.first");
			else if (logControlInfo.getSecondReader())
				return BundleUtil.getString("ipass.mode.access.second");
		}

		return "";
	}

	@Override
	public Object delete(Object vo) {

		Package response = getInstanceResponse("ipass.user.remove");

		try {
			_dao.delete(vo);
		} catch (DAOException e) {
			fillErrorResponse(response);
			com.brivonix.gigautil.util.Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}

		return response;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object list(Object filter) {

		Package response = getInstanceResponse("ipass.log.list");

		try {
			Log l = (Log) filter;
			List<Log> logs = (List<Log>) _dao.list(l);

			response.setObject(logs);

		} catch (DAOException e) {
			fillErrorResponse(response);
			com.brivonix.gigautil.util.Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}

		return response;
	}

	@Override
	public Object search(Object filter) {
		Package response = getInstanceResponse("ipass.log.list");
		try {
			response.setObject(_dao.search(filter));
		} catch (DAOException e) {
			
			fillErrorResponse(response);
			com.brivonix.gigautil.util.Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
		return response;
	}

	@Override
	public Object update(Object vo) {
		Package response = getInstanceResponse("ipass.log.update");
		try {
			Log log = (Log) vo;
			_dao.update(log);
			
			response.setObject(vo);
		} catch (DAOException e) {
			fillErrorResponse(response);
			com.brivonix.gigautil.util.Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
		return response;
	}

	public Object exist(Object vo) {
		Package response = getInstanceResponse("ipass.log.exist");
		try {
			Log log = (Log) vo;
			// As in the other exist methods, the DAO result is ignored and only a thrown exception
			// marks the response.
			_dao.existLog(log.getLogId());
		} catch (DAOException e) {
			fillErrorResponse(response);
			checkCause(e, response);
			com.brivonix.gigautil.util.Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}

		return response;
	}

	private void checkCause(DAOException e, Package response) {
		String msg;

		if (e.getCause() == null)
			msg = e.getMessage();
		else
			msg = e.getCause().getMessage();

		// Only a message naming Log and "not found" changes the key; any other failure keeps the
		// generic error response.
		if (msg.contains("Log") && msg.contains("not found")) {
			response.setKeyMsg("ipass.log.removed.table");
		}
	}

	/**
	 * Creates the handler and starts it on a new thread the first time it is called; later calls
	 * return that same instance.
	 */
	public EmailSigmaHandler getEmailSigmaHandler() {
		if (_emailSigmaHandler == null) {
			_emailSigmaHandler = new EmailSigmaHandler();
			new Thread(_emailSigmaHandler).start();
		}
		return _emailSigmaHandler;
	}
}
