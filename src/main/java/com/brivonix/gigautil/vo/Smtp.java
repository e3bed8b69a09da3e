package com.brivonix.gigautil.vo;

import java.io.Serializable;

/**
 * SMTP settings of the server, kept in config/serverConfig.properties.
 */
public class Smtp implements Serializable {

	private static final long serialVersionUID = 1L;

	private String smtp;
	private String username;
	private String password;
	/**
	 * port, tls and ssl stay as the text given; nothing here parses or checks them.
	 */
	private String port;
	private String tls;
	private String ssl;
	private String email;
	private boolean disabled;

	/**
	 * Seven String parameters come in a row. Swapping two of them, such as tls and ssl, still
	 * compiles, so keep the order at call sites.
	 */
	public Smtp(String smtp, String username, String password, String port, String tls, String ssl,
			String email, boolean disabled) {
		this.smtp = smtp;
		this.username = username;
		this.password = password;
		this.port = port;
		this.tls = tls;
		this.ssl = ssl;
		this.email = email;
		this.disabled = disabled;
	}

	public String getSmtp() {
		return smtp;
	}

	public void setSmtp(String smtp) {
		this.smtp = smtp;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getTls() {
		return tls;
	}

	public void setTls(String tls) {
		this.tls = tls;
	}

	public String getSsl() {
		return ssl;
	}

	public void setSsl(String ssl) {
		this.ssl = ssl;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}
}
