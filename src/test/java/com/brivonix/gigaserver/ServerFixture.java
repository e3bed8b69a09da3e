package com.brivonix.gigaserver;

import com.brivonix.giga.database.DatabaseFixture;
import com.brivonix.gigaserver.util.LoginDialog;
import com.brivonix.gigaserver.view.MainFrame;
import com.brivonix.gigaserver.view.MainPanel;
import com.brivonix.gigautil.packages.Package;
import com.brivonix.gigautil.packages.PackageUtils;
import com.brivonix.gigautil.util.BundleUtil;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Test helper: the server window as RunnerServer builds it, on a fresh database, logged in as admin
 * (auto-login) and started as its start button starts it; plus a client connection that speaks
 * the socket protocol with the program's own Package objects.
 */
public final class ServerFixture {

	private static MainFrame frame;

	private ServerFixture() {
	}

	/** The SSL key store of the client socket, made with keytool as run.sh makes it. */
	public static synchronized void keyStore() throws Exception {
		File store = new File(System.getProperty("java.io.tmpdir"), "../target/test-keystore.jks");
		if (!store.exists()) {
			new ProcessBuilder("keytool", "-genkeypair", "-alias", "gigaserver", "-keyalg", "RSA", "-dname", "CN=localhost",
					"-validity", "3650", "-keystore", store.getPath(), "-storepass", "changeit", "-keypass", "changeit")
					.inheritIO().start().waitFor();
		}
		System.setProperty("javax.net.ssl.keyStore", store.getPath());
		System.setProperty("javax.net.ssl.keyStorePassword", "changeit");
		System.setProperty("javax.net.ssl.trustStore", store.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
	}

	/** A fresh database holding the given rows, and a window, not logged in and not started. */
	public static MainPanel window(String... sql) throws Exception {
		keyStore();
		DatabaseFixture.recreate();
		for (String statement : sql) {
			DatabaseFixture.execute(statement);
		}
		frame = new MainFrame();
		return frame.getMainPanel();
	}

	/** A fresh database holding the given rows, and a window logged in as admin with the server started. */
	public static MainPanel started(String... sql) throws Exception {
		MainPanel panel = window(sql);
		new LoginDialog(panel, true).autoLogin();
		panel.start();
		return panel;
	}

	public static void stop() {
		if (frame != null) {
			frame.getMainPanel().stop(true);
			frame.dispose();
			frame = null;
		}
	}

	/** A client program's connection to the running server. */
	public static class Client implements AutoCloseable {
		private final SSLSocket socket;
		private final ObjectOutputStream out;
		private ObjectInputStream in;

		public Client() throws Exception {
			socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket("localhost",
					Integer.parseInt(BundleUtil.getString("ipass.socketserver.port")));
			socket.setSoTimeout(30000);
			out = new ObjectOutputStream(socket.getOutputStream());
			out.flush();
		}

		public void send(int command, Object object) throws Exception {
			Package pkg = new Package();
			pkg.setId(PackageUtils.getId());
			pkg.setCommand(command);
			pkg.setObject(object);
			out.writeObject(pkg);
			out.flush();
			out.reset();
		}

		/** The next package the server sends. */
		public Package read() throws Exception {
			if (in == null) {
				in = new ObjectInputStream(socket.getInputStream());
			}
			return (Package) in.readObject();
		}

		/** Sends one request and reads the first reply. */
		public Package call(int command, Object object) throws Exception {
			send(command, object);
			return read();
		}

		@Override
		public void close() throws Exception {
			socket.close();
		}
	}
}
