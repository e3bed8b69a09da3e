package com.brivonix.gigaserver;

import com.brivonix.giga.database.DatabaseFixture;
import com.brivonix.gigaserver.util.LoginDialog;
import com.brivonix.gigaserver.view.MainFrame;
import com.brivonix.gigaserver.view.MainPanel;
import com.brivonix.gigautil.packages.Package;
import com.brivonix.gigautil.packages.PackageUtils;
import com.brivonix.gigautil.util.BundleUtil;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Test helper: the server window as RunnerServer builds it, on a fresh database, logged in as admin
 * (auto-login) and started as its start button starts it; plus a client connection that speaks
 * the socket protocol with the program's own Package objects.
 */
public final class ServerFixture {

	/**
	 * Only one window exists at a time; stop() and until() use it.
	 */
	private static MainFrame frame;

	private ServerFixture() {
	}

	/** The SSL key store of the client socket, made with keytool as run.sh makes it. */
	public static synchronized void keyStore() throws Exception {
		File store = new File(System.getProperty("java.io.tmpdir"), "../target/test-keystore.jks");
		// Generated once and then reused; deleting the file makes keytool run again. One
		// self-signed entry serves as both key store and trust store, and its SAN covers localhost
		// and 127.0.0.1.
		if (!store.exists()) {
			new ProcessBuilder("keytool", "-genkeypair", "-alias", "gigaserver", "-keyalg", "RSA", "-dname", "CN=localhost",
					"-ext", "SAN=dns:localhost,ip:127.0.0.1,dns:dyn-update.example,dns:members.dyndns.org,dns:dynupdate.no-ip.com", "-validity", "3650", "-keystore", store.getPath(), "-storepass", "changeit", "-keypass", "changeit")
					.inheritIO().start().waitFor();
		}
		// Set on every call, even when the file already exists, because system properties last
		// only for this JVM. The default SSL factories read them when first used, so this must
		// come before any SSL socket.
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
		// The frame is built only after the rows are in, so anything it loads at creation sees
		// them.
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
			// frame is reset to null, so a second stop() does nothing and until() no longer adds
			// the console.
			frame.getMainPanel().stop(true);
			frame.dispose();
			frame = null;
		}
	}

	/** Polls for up to 30 s until the supplier gives a value; null if it never does. */
	public static <T> T await(Supplier<T> what) throws InterruptedException {
		// 600 × 50 ms = 30 s.
		for (int i = 0; i < 600; i++) {
			T t = what.get();
			if (t != null) {
				return t;
			}
			Thread.sleep(50);
		}
		return null;
	}

	/** The showing window of the given type, or null. */
	public static <T extends Window> T showing(Class<T> type) {
		for (Window w : Window.getWindows()) {
			if (type.isInstance(w) && w.isShowing()) {
				return type.cast(w);
			}
		}
		return null;
	}

	/** The option pane of a showing message or confirm dialog, or null. */
	public static JOptionPane optionPane() {
		for (Window w : Window.getWindows()) {
			// Only showing JDialogs are searched; the first pane found wins, in
			// Window.getWindows() order.
			List<JOptionPane> panes = w instanceof JDialog && w.isShowing() ? all(w, JOptionPane.class) : List.of();
			if (!panes.isEmpty()) {
				return panes.get(0);
			}
		}
		return null;
	}

	/**
	 * Waits for the next message or confirm dialog, answers it as its button at the given index
	 * does (0 = OK or Yes) and returns its message; null if none shows. Call it off the thread
	 * the dialog blocks.
	 */
	public static String answer(int option) {
		// join blocks for up to about 30 s; an empty list means no pane showed.
		List<String> shown = answer(option, 1).join();
		return shown.isEmpty() ? null : shown.get(0);
	}

	/** Polls until the condition holds; fails after the given seconds, naming the window's console. */
	public static void until(Callable<Boolean> condition, int seconds) throws Exception {
		// seconds * 1000L keeps a large count from overflowing int. The condition is checked
		// before the deadline, so it runs at least once even with 0 seconds.
		for (long end = System.currentTimeMillis() + seconds * 1000L; !condition.call(); Thread.sleep(100)) {
			if (System.currentTimeMillis() > end) {
				// find fails with IndexOutOfBoundsException if the frame holds no JTextArea.
				throw new AssertionError("not within " + seconds + " s" + (frame == null ? "" : "; console:\n" + find(frame, JTextArea.class).getText()));
			}
		}
	}

	/** A client program's connection to the running server. */
	public static class Client implements AutoCloseable {
		private final SSLSocket socket;
		private final ObjectOutputStream out;
		private ObjectInputStream in;

		public Client() throws Exception {
			this(null);
		}

		/** A client program on the machine with this address, or any (the server keeps one client per address). */
		public Client(String localAddress) throws Exception {
			// With a null local address the system picks the interface. Otherwise the socket binds
			// to that address on local port 0, which is any free port.
			socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket("localhost",
					Integer.parseInt(BundleUtil.getString("ipass.socketserver.port")),
					localAddress == null ? null : InetAddress.getByName(localAddress), 0);
			// After 30 s a read throws SocketTimeoutException instead of blocking for good;
			// reply() in the tests retries on it.
			socket.setSoTimeout(30000);
			out = new ObjectOutputStream(socket.getOutputStream());
			// The stream header goes out at once, because the server's ObjectInputStream
			// constructor blocks until it reads it. The input side is opened lazily in read() for
			// the same reason in the other direction.
			out.flush();
		}

		public void send(int command, Object object) throws Exception {
			Package pkg = new Package();
			pkg.setId(PackageUtils.getId());
			pkg.setCommand(command);
			pkg.setObject(object);
			out.writeObject(pkg);
			out.flush();
			// reset makes the next writeObject send an object's current state. Without it, a
			// re-sent object that was changed would go as a back-reference to its first copy.
			out.reset();
		}

		/** The next package the server sends. */
		public Package read() throws Exception {
			if (in == null) {
				in = new ObjectInputStream(socket.getInputStream());
			}
			return (Package) in.readObject();
		}

		/** Reads up to the next package that matches, passing over the others (pushes, echoes). */
		public Package await(Predicate<Package> match) throws Exception {
			for (Package p = read();; p = read()) {
				if (match.test(p)) {
					return p;
				}
			}
		}

		/** Sends one request and reads the first reply. */
		public Package call(int command, Object object) throws Exception {
			send(command, object);
			// This returns the very next package, whatever its command; a push that arrives ahead
			// of the reply is returned in its place.
			return read();
		}

		@Override
		public void close() throws Exception {
			socket.close();
		}
	}

	/**
	 * Answers the next {@code count} option panes the program shows, from a helper thread as a user
	 * would, each with {@code option} (a JOptionPane option; any value closes a message), and gives
	 * their messages in order. Cancelling the result stops the helper.
	 */
	public static CompletableFuture<List<String>> answer(int option, int count) {
		CompletableFuture<List<String>> messages = new CompletableFuture<List<String>>();
		Thread helper = new Thread(() -> {
			List<String> seen = new ArrayList<String>();
			try {
				// The loop stops after count panes, when the future is done (cancelled), or after
				// 30 s, polling every 50 ms.
				for (long end = System.currentTimeMillis() + 30000; seen.size() < count && !messages.isDone() && System.currentTimeMillis() < end; Thread.sleep(50)) {
					JOptionPane pane = optionPane();
					if (pane != null) {
						seen.add(String.valueOf(pane.getMessage()));
						// setValue runs on the event thread and is waited for, so the dialog is
						// closed before the next poll; otherwise that poll could see the same pane
						// and count it twice.
						SwingUtilities.invokeAndWait(() -> pane.setValue(option));
					}
				}
			} catch (Exception e) {
				messages.completeExceptionally(e);
			}
			// If completeExceptionally already ran, this has no effect. After a timeout the list
			// holds fewer than count messages.
			messages.complete(seen);
		});
		// A daemon thread, so a helper still polling never keeps the JVM alive.
		helper.setDaemon(true);
		helper.start();
		return messages;
	}

	/** The first component of a type inside a container. */
	public static <T> T find(Container root, Class<T> type) {
		return all(root, type).get(0);
	}

	/** The first component of a type inside a container that has the tooltip. */
	public static <T extends JComponent> T find(Container root, Class<T> type, String tooltip) {
		// Throws NoSuchElementException when no component has that tooltip.
		return all(root, type).stream().filter(c -> tooltip.equals(c.getToolTipText())).findFirst().get();
	}

	/** The components of a type inside a container, in order. */
	public static <T> List<T> all(Container root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		// Depth-first and pre-order: a container comes before its own children.
		for (Component c : root.getComponents()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			if (c instanceof Container) {
				found.addAll(all((Container) c, type));
			}
		}
		return found;
	}
}
