package com.brivonix.gigaserver;

import java.io.File;
import java.net.Socket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.AuthenticationFailedException;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeMessage;

/**
 * Test helper: GreenMail standalone in a JVM of its own, with SMTPS on 465 under the key store the
 * program trusts, as the code's SSL mails need, and IMAP on 3143 to read the box GreenMail makes for
 * each recipient (password: the address; the sender's: secret).
 */
final class MailServer implements AutoCloseable {

	static final String SENDER = "alarm@example.com";

	private final Process process;

	MailServer() throws Exception {
		this("smtps", 465);
	}

	/** With SMTP ("smtp", plain) or SMTPS ("smtps") on the port. */
	MailServer(String protocol, int port) throws Exception {
		// The key store must exist and its property be set before the child JVM starts, because
		// the command line reads javax.net.ssl.keyStore; an unset property would pass the text
		// "null" as the file.
		ServerFixture.keyStore();
		process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), "-Dgreenmail." + protocol + ".hostname=127.0.0.1", "-Dgreenmail." + protocol + ".port=" + port,
				"-Dgreenmail.setup.test.imap", "-Dgreenmail.users=alarm:secret@example.com", "-Dgreenmail.users.login=email",
				"-Dgreenmail.tls.keystore.file=" + System.getProperty("javax.net.ssl.keyStore"),
				"-Dgreenmail.tls.keystore.password=changeit", "com.icegreen.greenmail.standalone.GreenMailStandaloneRunner")
				.redirectErrorStream(true).redirectOutput(new File(System.getProperty("java.io.tmpdir"), "../target/greenmail.log")).start();
		// Ready only when both the mail port and IMAP accept a connection. Each is polled every
		// 100 ms, and the 302nd failure (about 30 s) rethrows the connect error.
		for (int open : new int[] { port, 3143 }) {
			for (int i = 0; ; i++) {
				try (Socket s = new Socket("127.0.0.1", open)) {
					break;
				} catch (java.io.IOException e) {
					if (i > 300) {
						throw e;
					}
					Thread.sleep(100);
				}
			}
		}
	}

	/** The mails in the address's box, oldest first. */
	List<MimeMessage> inbox(String address) throws Exception {
		List<MimeMessage> mails = new ArrayList<MimeMessage>();
		Store store = Session.getInstance(new Properties()).getStore("imap");
		try {
			store.connect("127.0.0.1", 3143, address, SENDER.equals(address) ? "secret" : address);
			Folder folder = store.getFolder("INBOX");
			folder.open(Folder.READ_ONLY);
			for (Message m : folder.getMessages()) {
				// Each message is copied while the folder is still open, so its content stays
				// readable after the store closes.
				mails.add(new MimeMessage((MimeMessage) m));
			}
			folder.close(false);
		} catch (AuthenticationFailedException e) {
			// no mail reached the address yet
		} finally {
			store.close();
		}
		return mails;
	}

	/** Waits until the address's box holds the count of mails, and returns the last. */
	MimeMessage await(String address, int count) throws Exception {
		for (int i = 0; i < 200; i++) {
			List<MimeMessage> box = inbox(address);
			if (box.size() >= count) {
				// count is 1-based: with count 3 this returns the third mail, even if a fourth has
				// arrived. The wait is 200 × 100 ms, about 20 s.
				return box.get(count - 1);
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no mail " + count + " to " + address);
	}

	@Override
	public void close() throws Exception {
		// The call waits for the process to end, so the ports are free before another server is
		// started.
		process.destroy();
		process.waitFor();
	}
}
