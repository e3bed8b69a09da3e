/*
 * Saves and reads the SMTP settings kept in config/serverConfig.properties, a relative path
 * resolved against the process working directory. Unless the settings are disabled, create first
 * proves they work by sending a test email to the configured address. It then writes them to the
 * file, with the password passed through CriptoPwdUtil.encrypt, and, if a LogBean was injected,
 * asks that bean's email handler to reload. list reads the same file back, decrypts the password
 * and returns an Smtp object. The other four operations return null.
 */
package com.brivonix.gigaserver.bean;

import com.brivonix.gigautil.util.BundleUtil;
import com.brivonix.gigautil.util.CriptoPwdUtil;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.vo.Smtp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.SimpleEmail;

public class SmtpBean extends CommonBean {

	CriptoPwdUtil pwdUtil = new CriptoPwdUtil();
	
	/**
	 * Optional and set through setLogBean. While it is null, saving settings does not trigger a
	 * reload of the email handler.
	 */
	private LogBean _logBean = null;

	public SmtpBean() {

	}

	@Override
	public Object create(Object vo) {
		com.brivonix.gigautil.packages.Package response = getInstanceResponse("ipass.smtp.config.create");
		Smtp smtp = (Smtp) vo;
		String arquivo = "config/serverConfig.properties";
		File serverConfig = new File(arquivo);
		String password = null;

		// A disabled configuration skips the test send and goes straight to saving, so it is
		// stored even when the mail server cannot be reached.
		if (!smtp.isDisabled()) {
			try {
				SimpleEmail email = new SimpleEmail();
				email.setHostName(smtp.getSmtp());
				email.addTo(smtp.getEmail());
				email.setAuthentication(smtp.getUsername(), smtp.getPassword());
				email.setSubject(BundleUtil.getMsg("ipass.smtp.success"));
				email.setMsg(BundleUtil.getMsg("ipass.smtp.config.create"));
				email.setFrom(smtp.getEmail());
				// Only the exact lowercase string "true" turns SSL or TLS on, and any other value,
				// such as "TRUE", turns it off. The port string must parse as an int.
				email.setSSL(smtp.getSsl().equals("true"));
				email.setTLS(smtp.getTls().equals("true"));
				email.setSmtpPort(Integer.parseInt(smtp.getPort()));
				email.send();
			} catch (EmailException e) {
				Log.LOGGER.error("Exception: " + e.getMessage(), e);
				fillErrorResponse(response);
				response.setKeyMsg("ipass.smtp.config");

				if (serverConfig.exists()) {
					try {
						serverConfig.createNewFile();
					} catch (IOException e1) {
						fillErrorResponse(response);
						Log.LOGGER.error("Exception: " + e1.getMessage(), e1);
					}
				}

				// A failed test send returns here with the key ipass.smtp.config, so the
				// properties are not rewritten with the failing settings.
				return response;
			}
		}

		Properties config = new Properties();

		try {
			serverConfig.createNewFile();
			password = pwdUtil.encrypt(smtp.getPassword());

			config.setProperty("smtp", smtp.getSmtp());
			config.setProperty("user", smtp.getUsername());
			config.setProperty("pass", password);
			config.setProperty("port", smtp.getPort());
			config.setProperty("tls", smtp.getTls());
			config.setProperty("ssl", smtp.getSsl());
			config.setProperty("email", smtp.getEmail());
			config.setProperty("disabled", String.valueOf(smtp.isDisabled()));
			config.store(new FileOutputStream(arquivo), "");

			if (_logBean != null) {
				_logBean.getEmailSigmaHandler().loadEmailProperties();
			}
		} catch (IOException e) {
			fillErrorResponse(response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
		return response;
	}

	@Override
	public Object update(Object vo) {
		return null;
	}

	@Override
	public Object delete(Object vo) {
		return null;
	}

	@Override
	public Object list(Object filter) {
		com.brivonix.gigautil.packages.Package response = getInstanceResponse("ipass.smtp.config.list");

		// Starts from empty strings and disabled=false, so a missing or empty file still puts a
		// non-null Smtp in the response.
		Smtp smtp = new Smtp("", "", "", "", "", "", "", false);

		Properties config = new Properties();

		String arquivo = "config/serverConfig.properties";

		try {
			config.load(new FileInputStream(arquivo));

			if (!config.isEmpty()) {
				String password = pwdUtil.decrypt(config.getProperty("pass"));

				smtp.setSmtp(config.getProperty("smtp"));
				smtp.setUsername(config.getProperty("user"));
				smtp.setPassword(password);
				smtp.setPort(config.getProperty("port"));
				smtp.setTls(config.getProperty("tls"));
				smtp.setSsl(config.getProperty("ssl"));
				smtp.setEmail(config.getProperty("email"));
				smtp.setDisabled(Boolean.parseBoolean(config.getProperty("disabled")));
			}
		} catch (IOException ex) {
			fillErrorResponse(response);
			Log.LOGGER.error("Exception: " + ex.getMessage(), ex);
		}

		response.setObject(smtp);

		return response;
	}

	@Override
	public Object search(Object filter) {
		return null;
	}

	@Override
	public Object exist(Object vo) {
		return null;
	}

	public void setLogBean(LogBean logBean) {
		this._logBean = logBean;
	}

}
