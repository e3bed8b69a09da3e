package com.brivonix.gigaserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivonix.giga.database.DatabaseFixture;
import com.brivonix.gigaserver.util.LoginDialog;
import com.brivonix.gigaserver.view.MainPanel;
import com.brivonix.gigautil.enumerator.TypeResponseEnum;
import com.brivonix.gigautil.packages.Package;
import com.brivonix.gigautil.util.BundleUtil;
import com.brivonix.gigautil.util.CriptoPwdUtil;
import com.brivonix.gigautil.vo.Operator;
import com.brivonix.gigautil.vo.Smtp;
import com.icegreen.greenmail.util.GreenMailUtil;

import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The mail jobs against a real SMTP server (GreenMail, SMTPS on 465 as the code's SSL mails need):
 * SMTP settings, forgot password on the login dialog, change password (28) and update notice (40).
 */
class MailJobsTest {

	/**
	 * The server stores its SMTP settings here; AlarmForwardingTest deletes the same file.
	 */
	static final File CONFIG = new File("config/serverConfig.properties");

	private static MailServer mail;
	private static MainPanel panel;

	/** The settings a user gives for that server: its login is the sender address. */
	static Smtp settings(String host) {
		// SSL on and STARTTLS off on port 465, the order AlarmForwardingTest swaps for plain
		// submission.
		return new Smtp(host, MailServer.SENDER, "secret", "465", "false", "true", MailServer.SENDER, false);
	}

	@BeforeAll
	static void start() throws Exception {
		mail = new MailServer();
		panel = ServerFixture.started();
		DatabaseFixture.execute("update operators set email = 'admin@example.com' where operator_id = 1");
		// Maria needs an address, since password mails go to the operator's own mailbox.
		DatabaseFixture.execute("insert into operators (operator_id, user_name, password, email, name, level_id) values (2, 'maria', 'eA==', 'maria@example.com', 'Maria', 1)");
	}

	@AfterAll
	static void stop() throws Exception {
		ServerFixture.stop();
		mail.close();
		CONFIG.delete();
	}

	@Test
	void smtpSettingsSendATestMailAreStoredAndListed() throws Exception {
		int sent = mail.inbox(MailServer.SENDER).size();
		try (ServerFixture.Client client = new ServerFixture.Client()) {
			assertEquals(TypeResponseEnum.SUCCESS, client.call(1, settings("localhost")).getType());
			MimeMessage test = mail.await(MailServer.SENDER, sent + 1);
			assertEquals(BundleUtil.getMsg("ipass.smtp.success"), test.getSubject());
			Properties stored = new Properties();
			try (FileInputStream in = new FileInputStream(CONFIG)) {
				stored.load(in);
			}
			// The file keeps the encrypted password, never the plain one.
			assertEquals(new CriptoPwdUtil().encrypt("secret"), stored.getProperty("pass"));
			assertEquals("localhost", stored.getProperty("smtp"));

			// The reserved .invalid name never resolves, so the test mail fails.
			Package wrong = client.call(1, settings("smtp.invalid"));
			assertEquals(TypeResponseEnum.ERROR, wrong.getType());
			assertEquals("ipass.smtp.config", wrong.getKeyMsg());

			Smtp listed = (Smtp) client.call(2, new Smtp("", "", "", "", "", "", "", false)).getObject();
			// The refused settings were not kept: the listing still shows the first ones.
			assertEquals("localhost", listed.getSmtp());
			// The listing gives the password back decrypted.
			assertEquals("secret", listed.getPassword());
		}
	}

	@Test
	void changePasswordMailsTheNewPassword() throws Exception {
		Operator operator = new Operator();
		operator.setUserName("maria");
		// the password a caller names is not taken: only the operator's mailbox learns the new one
		operator.setPassword("n3wPass");
		try (ServerFixture.Client client = new ServerFixture.Client()) {
			configure(client);
			assertEquals("success", client.call(28, operator).getKeyMsg());
		}
		// The new password is 12 digits taken from the mail body; the database must hold its
		// encrypted form.
		Matcher sent = Pattern.compile("New password: (\\d{12})").matcher(GreenMailUtil.getBody(last("maria@example.com")));
		assertTrue(sent.find());
		assertEquals(new CriptoPwdUtil().encrypt(sent.group(1)), password("maria"));

		// a password that cannot be stored is answered as an error, not as success
		DatabaseFixture.execute("alter table operators add constraint frozen check (user_name <> 'maria') not valid");
		try (ServerFixture.Client client = new ServerFixture.Client()) {
			Package refused = client.call(28, operator);
			assertEquals(TypeResponseEnum.ERROR, refused.getType());
			assertEquals("ipass.operator.passwordChange.error", refused.getKeyMsg());
		} finally {
			// Dropped in the finally, so later tests can change maria's password.
			DatabaseFixture.execute("alter table operators drop constraint frozen");
		}
	}

	@Test
	void updateNoticeMailsTheAdministrator() throws Exception {
		try (ServerFixture.Client client = new ServerFixture.Client()) {
			configure(client);
			assertEquals("success", client.call(40, null).getKeyMsg());
		}
		assertEquals(BundleUtil.getMsg("ipass.email.update.subject"), last("admin@example.com").getSubject());
	}

	@Test
	void forgotPasswordMailsAnOperatorAndRefusesAdmin() throws Exception {
		try (ServerFixture.Client client = new ServerFixture.Client()) {
			configure(client);
		}
		// Swing components are created on the event thread.
		SwingUtilities.invokeLater(() -> new LoginDialog(panel));
		LoginDialog login = ServerFixture.await(() -> ServerFixture.showing(LoginDialog.class));
		assertNotNull(login);
		JTextField name = ServerFixture.find(login, JTextField.class);
		JLabel forgot = ServerFixture.find(login, JLabel.class, BundleUtil.getString("ipass.label.forget.password"));
		int before = mail.inbox("maria@example.com").size();

		forgot(name, forgot, "admin");
		assertEquals(BundleUtil.getMsg("ipass.msg.login.admin.invalid"), ServerFixture.answer(JOptionPane.OK_OPTION));

		forgot(name, forgot, "maria");
		// Confirms the reset before the success message appears.
		ServerFixture.answer(JOptionPane.YES_OPTION);
		assertEquals(BundleUtil.getMsg("ipass.operator.passwordChange.success", new Object[] { "maria@example.com" }),
				ServerFixture.answer(JOptionPane.OK_OPTION));
		// Exactly one mail, so the admin attempt sent nothing to Maria.
		assertEquals(before + 1, mail.inbox("maria@example.com").size());
		Matcher sent = Pattern.compile("New password: (\\d{12})").matcher(GreenMailUtil.getBody(last("maria@example.com")));
		assertTrue(sent.find());
		assertEquals(new CriptoPwdUtil().encrypt(sent.group(1)), password("maria"));
		login.dispose();
	}

	/** Stores the settings through the client, as the client program does. */
	private static void configure(ServerFixture.Client client) throws Exception {
		assertEquals(TypeResponseEnum.SUCCESS, client.call(1, settings("localhost")).getType());
	}

	private static String password(String user) throws Exception {
		return DatabaseFixture.column("select password from operators where user_name = '" + user + "'").get(0);
	}

	/** The last mail that reached the address. */
	private static MimeMessage last(String address) throws Exception {
		List<MimeMessage> box = mail.inbox(address);
		// Fails with the address named, rather than with an index error on an empty inbox.
		assertFalse(box.isEmpty(), "no mail to " + address);
		return box.get(box.size() - 1);
	}

	/** Types the user name and clicks the forgot-password label. */
	private static void forgot(JTextField name, JLabel label, String user) {
		SwingUtilities.invokeLater(() -> {
			name.setText(user);
			// A single click at (1,1) with no modifiers, sent straight to the label's listeners.
			label.dispatchEvent(new MouseEvent(label, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, 1, false));
		});
	}
}
