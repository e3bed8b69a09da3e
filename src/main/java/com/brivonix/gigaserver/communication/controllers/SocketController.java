package com.brivonix.gigaserver.communication.controllers;

import com.brivonix.gigaserver.encrypt.Encrypt;
import com.brivonix.gigautil.exception.InvalidSeedException;
import com.brivonix.gigautil.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * <h2>Class: SocketController</h2>
 * <p>
 * The SocketController is a synchronous socket that only accepts send a command
 * after a previous one is received.
 * </p>
 */
public class SocketController {

	/**
	 * <p>
	 * The TIMEOUT for the Socket response.
	 * </p>
	 */
	private final int DELAY = 60000;

	/**
	 * <p>
	 * The socket connection that establishes the communication with a Scancoin
	 * or OPT Controller.
	 * </p>
	 */
	private Socket _socket = null;

	/**
	 * <p>
	 * The command</b> is the byte array that will be sent to the Controller as
	 * the request.
	 * </p>
	 */
	private byte[] _command = null;

	/**
	 * <p>
	 * The command answer</b> is the byte array that will receive a response
	 * from a Controller.
	 * </p>
	 */
	private byte[] _commandAnswer = null;

	/**
	 * <p>
	 * The timer that will wait for an Scancoin answer.
	 * </p>
	 */
	private Timer _timer = null;

	/**
	 * <p>
	 * Indicates if the Socket is waiting for an answer.
	 * </p>
	 */
	private boolean _isWaiting = false;

	/**
	 * <p>
	 * The host(IP) that will be used to connect to the Scancoin Controller.
	 * </p>
	 */
	private String _host = null;

	/**
	 * <p>
	 * The TCP port to be used to make the connection with the Scancoin
	 * Controller.
	 * </p>
	 */
	private int _port = 0;

	/**
	 * <p>
	 * The reader of the asynchronous Socket.
	 * </p>
	 */
	private SocketControllersReader _reader = null;

	/**
	 * <p>
	 * The Buffered Writer used to write a new message.
	 * </p>
	 */
	private BufferedOutputStream _writer = null;

	/**
	 * <p>
	 * The SocketManager object that is managing this SocketController.
	 * </p>
	 */
	private SocketManager _socketManager = null;

	/**
	 * <p>
	 * Creates an instance of a SocketController. This method starts a TCP
	 * connection with the a Scancoin Controller.
	 * 
	 * @param host
	 *            - The IP of a Scancoin Controller
	 * @param port
	 *            - The TCP port to be used to connect with the Scancoin
	 *            Controller
	 * @param socketManager
	 *            - The SocketManager that is managing this SocketController.
	 * </p>
	 */
	public SocketController(String host, int port, SocketManager socketManager) {

		// The constructor connects at once, so the manager passed in must already be usable;
		// startConnection reports failures back through it and sets its connected flag.
		_host = host;
		_port = port;
		_socketManager = socketManager;
		startConnection();
	}

	/**
	 * <p>
	 * Starts the connection with a Scancoin Controller.
	 * </p>
	 */
	public void startConnection() {

		Log.LOGGER
				.debug("Starting communication with the controller. host: " + _host
						+ ":" + _port);
		try {
			// open the TCP connection with the Scancoin Controller
			_socket = new Socket(_host, _port);
			_socket.setKeepAlive(true);

			// starts the reader to listen the answers from the Scancoin
			// Controllers
			_reader = new SocketControllersReader();

			// creates the writer of the socket with the Scancoin Controller.
			// The new command is sent through the _writer.
			_writer = new BufferedOutputStream(_socket.getOutputStream());

			// calls a new Thread that is the asynchronous reader that listens
			// to the Scancoin
			// Controllers
			(new Thread(_reader)).start();
			// Connected is set only after the reader thread is running, so a response can never
			// arrive before the manager believes the link is up.
			_socketManager.setConnected(true);

		} catch (UnknownHostException e) {
			Log.LOGGER.error("UnknownHostException: " + e.getMessage(), e);
			_socketManager.reportConnectionError(e.getMessage());
			notifyConnectionClosed();
			stopConnection();
		} catch (IOException e) {
			// Refused, timed-out and unroutable connects are logged at info level because they are
			// routine when a controller is switched off; the match depends on the exception
			// message text.
			if (e.getMessage().contains("refused:") || e.getMessage().contains("timed out:") || e.getMessage().contains("No route to host"))
				Log.LOGGER.info("Controller: " + _host + " : " + _port + " - " + e.getMessage());
			else
				Log.LOGGER.error("IOException: " + e.getMessage());
			// Notification comes before stopConnection so the dispatcher is stopped and the wait
			// flag cleared even if closing the socket throws.
			notifyConnectionClosed();
			stopConnection();
		} catch (Exception e) {
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
			_socketManager.reportConnectionError(e.getMessage());
			notifyConnectionClosed();
			stopConnection();
		}
		Log.LOGGER.debug("Communication with the controller started. host: " + _host
				+ " : " + _port);
	}

	/**
	 * <p>
	 * Stops a TCP connection with the Scancoin Controller.
	 * </p>
	 */
	public void stopConnection() {

		try {
			Log.LOGGER.debug("Finishing Connection.");
			if (_reader != null) {
				_reader.stopCommunication();
			}

			if (_socket != null) {
				_socket.close();
				// An empty message still goes through reportConnectionError, which adds a
				// controller message and pushes an error package to the dispatcher on every normal
				// close.
				_socketManager.reportConnectionError("");
			}
		} catch (IOException e) {
			Log.LOGGER.error("IOException: " + e.getMessage(), e);
			_socketManager.reportConnectionError(e.getMessage());

		} catch (Exception e) {
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
			_socketManager.reportConnectionError(e.getMessage());

		}
	}

	/**
	 * <p>
	 * Starts the timer that waits DELAY milliseconds for the response after the
	 * command is sent to the Scancoin Controller.
	 * </p>
	 */
	private synchronized void startTimer() {

		// stopTimer cancels and drops the Timer, and a cancelled Timer cannot take new tasks, so a
		// fresh one is created here whenever the field is null.
		if (_timer == null) {
			_timer = new Timer();
		}
		_timer.schedule(new TimerTask() {

			@Override
			public void run() {
				// When no answer arrives within DELAY (60000 ms), this clears the wait flag so the
				// next send is allowed; the connection itself is left open.
				setIsWaiting(false);
			}
		}, DELAY);
	}

	/**
	 * <p>
	 * Stops the timer that waits for the response after the command is sent to
	 * the Scancoin Controller.
	 * </p>
	 */
	private synchronized void stopTimer() {

		setIsWaiting(false);
		if (_timer != null)
			_timer.cancel();
		_timer = null;
	}

	/**
	 * <p>
	 * Sends a new command to the Scancoin or Opt Controller.
	 * </p>
	 * 
	 * @param cmd
	 *            - The new Command to be sent to the Scancoin or Opt
	 *            Controller.
	 */
	public void send(byte[] cmd) {

		_command = cmd;

		// Only one command may be outstanding: a send while waiting for an answer is dropped
		// silently with a debug log, not queued.
		if ((_command == null || _command.length == 0) || isWaiting()) {
			Log.LOGGER.debug("SocketController::send::ERROR: "
					+ isWaiting());
			return;
		}

		try {

			if (_writer != null) {
				// The wait flag and timer are set before writing so a fast reply, which calls
				// stopTimer, cannot be overwritten by a later setIsWaiting(true).
				setIsWaiting(true);
				startTimer();
				_writer.write(_command);
				_writer.flush();

				printSentCommand();
				// Cleared only after printSentCommand, which reads _command to log it.
				_command = null;

				Log.LOGGER.debug("write(_command) and flush()- Command sent to controller.");
			} else {
				Log.LOGGER.error("Socket Writer is null");
			}

		} catch (IOException e) {
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
	}

	/**
	 * <p>
	 * Notifies when a connection is closed.
	 * </p>
	 */
	private void notifyConnectionClosed() {

		Log.LOGGER.debug("Notify Connection Closed.");
		_socketManager.setConnected(false);
		_socketManager.stopDispatcherStatus();
		stopTimer();
	}

	/**
	 * <h2>Class: SocketControllersReader</h2>
	 * <p>
	 * This class receives messages that contains a response from a Scancoin
	 * Controller.
	 * </p>
	 * 
	 */
	private class SocketControllersReader implements Runnable {

		/**
		 * <p>
		 * Indicates if the Thread is alive.
		 * </p>
		 */
		private boolean _keepAlive = true;

		/**
		 * <p>
		 * The Reader class.
		 * </p>
		 */
		private BufferedInputStream _reader = null;

		/**
		 * <p>
		 * Buffer used to receive a message from the Scancoin Controllers.
		 * </p>
		 */
		private byte[] _buffer = new byte[1024];

		/**
		 * <p>
		 * Creates a SocketControllersReader.
		 * </p>
		 */
		public SocketControllersReader() {

			Log.LOGGER.debug("SocketControllersReader created");
		}

		/**
		 * <p>
		 * This method creates a thread that receives a message from a Scancoin
		 * Controller.
		 * </p>
		 */
		@Override
		public void run() {

			int available = 0;
			Log.LOGGER.info("Thread SocketControllersReader started");

			try {
				_reader = new BufferedInputStream(_socket.getInputStream());

				// The outer loop repeats the read loop while alive; end of stream (-1) ends it.
				while (_keepAlive && available != -1) {
					// available = number of bytes read; -1 means the end of the stream. _keepAlive
					// is tested first: a reply that stopped the connection leaves no stream to read.
					while (_keepAlive
							&& ((available = _reader.read(_buffer)) != -1)) {

						String byteResponse = "";
						for (int i = 0; i < available; i++) {
							byteResponse += Integer.toString(_buffer[i] & 0xff,
									16) + " | ";
						}

						// Any received bytes count as the answer: the timeout is cancelled and the
						// next send is allowed, even if a reply arrives split across several
						// reads.
						stopTimer();

						// Only the bytes actually read are passed on; for example a 7-byte read
						// into the 1024-byte buffer yields a 7-element array.
						_commandAnswer = copyByteArray(_buffer, available);

						_socketManager.processResponse(_commandAnswer);
						available = 0;
						Log.LOGGER.debug("Reading next answer...");
					}
				}

			} catch (IOException e) {
				// A "socket closed" error is the expected result of stopConnection closing the
				// stream, so no error is reported in that case.
				if (!e.getMessage().contains("socket closed")) {
					if(!e.getMessage().contains("Connection reset"))
						Log.LOGGER.error("IOException: " + e.getMessage(), e);
					else{
						if(_socket != null)
							Log.LOGGER.info("Connection Reset " + _socket.getInetAddress().getHostAddress());
					}
					_socketManager.reportConnectionError(e.getMessage());
				}

				notifyConnectionClosed();
				stopConnection();

			} catch (Exception e) {
				Log.LOGGER.error("Exception: " + e.getMessage(), e);
				_socketManager.reportConnectionError(e.getMessage());
				notifyConnectionClosed();
				stopConnection();

			} finally {
				// Covers a stream that ended before any answer was ever received, or that the
				// controller closed.
				if ((_commandAnswer == null || available == -1) && _keepAlive)
					notifyConnectionClosed();

				// Reset to true so the flag does not stay false once the thread has ended.
				_keepAlive = true;
				Log.LOGGER.debug("Thread SocketControllersReader finished");
			}
		}

		/**
		 * <p>
		 * Stops the TCP connection.
		 * </p>
		 */
		public void stopCommunication() {
			Log.LOGGER.debug("Closing SocketControllersReader connection");
			try {
				// Clearing the flag first makes the read loop exit; closing the stream unblocks a
				// read that is waiting.
				_keepAlive = false;
				if (_reader != null) {
					_reader.close();
					_reader = null;
				}
			} catch (IOException e) {
				Log.LOGGER.error("Exception: " + e.getMessage(), e);
			} finally {
				Log.LOGGER.debug("SocketControllersReader connection closed");
			}
		}

		/**
		 * <p>
		 * Copies a byte Array of a defined size. This auxiliary method is used
		 * when a Controllers sends a message and the _buffer size was larger
		 * then the message received. To guarantee the correctness of received
		 * message, this method returns a byte Array that is equal to the
		 * received message size.
		 * </p>
		 * 
		 * @param original
		 *            - The _buffer
		 * @param size
		 *            - The size of the received response.
		 * 
		 * @return A copy of the _buffer that has the size of the received
		 *         response.
		 */
		private byte[] copyByteArray(byte[] original, int size) {

			byte[] copy = new byte[size];

			for (int i = 0; i < size; i++) {
				copy[i] = original[i];
			}

			return copy;
		}
	}

	/**
	 * <p>
	 * Prints in the logger the Command before it is sent to the Scancoin
	 * Controller.
	 * </p>
	 */
	private void printSentCommand() {

		String s = "";
		byte[] temp = Arrays.copyOf(_command, _command.length);
		try {
			// Decryption runs on a copy so the bytes written to the socket are left untouched;
			// only the log shows the decrypted form.
			Encrypt.decrypt(temp);
		} catch (InvalidSeedException e) {
			e.printStackTrace();
		}

		for (int i = 0; i < temp.length; i++)
			s += Integer.toHexString(temp[i] & 0xff) + " |";

		Log.LOGGER.info("Command sent to controller : " + s);
	}

	/**
	 * <p>
	 * Gets the a status value that indicates if this Socket is waiting a
	 * response from a Scancoin Controller.
	 * 
	 * @return True if it is waiting the answers from the Controller
	 */
	private synchronized boolean isWaiting() {

		return this._isWaiting;
	}

	/**
	 * <p>
	 * Sets a status value that indicates <b>waiting</b> the answer from a
	 * controller's response.
	 * </p>
	 * 
	 * @param isWaiting
	 *            - True if it is waiting the answer from the controller.
	 */
	private synchronized void setIsWaiting(boolean isWaiting) {

		this._isWaiting = isWaiting;
	}
}
