package com.brivonix.gigaserver.communication.controllers;

import com.brivonix.gigaserver.control.LogHandler;
import com.brivonix.gigaserver.control.parser.CommandParser;
import com.brivonix.gigaserver.interfaces.ResponserInterface;
import com.brivonix.gigautil.enumerator.TypeResponseEnum;
import com.brivonix.gigautil.packages.Package;
import com.brivonix.gigautil.util.BundleUtil;
import com.brivonix.gigautil.util.Log;

/**
 * <h2>Class: SocketManager</h2>
 * <p>
 * The SocketManager class manages the SocketController class. The
 * SocketManager creates and sends a message to the Scancoin or Opt Controllers
 * and waits the acknowledge from the Controllers.
 * </p>
 */
public class SocketManager implements Runnable {

	/**
	 * <p>
	 * Indicates if the SocketController is connected to a controller.
	 * </p>
	 */
	private boolean _isConnected = false;

	/**
	 * <p>
	 * Indicates if the SocketController is alive.
	 * </p>
	 */
	private boolean _keepAlive = true;

	/**
	 * <p>
	 * The controller IP that will be connected.
	 * </p>
	 */
	private String _host = null;

	/**
	 * <p>
	 * The controller PORT used to makes a connection between IBUTTON-SERVER and
	 * the controller.
	 * </p>
	 */
	private int _port = 0;

	/**
	 * <p>
	 * The SocketController used to manage the command to be sent to the
	 * controller and controller's response.
	 * </p>
	 */
	private SocketController _socketController = null;

	/**
	 * <p>
	 * The client that is responsible to receive the controller's answer.
	 * </p>
	 */
	private ResponserInterface _clientResponser = null;

	/**
	 * <p>
	 * The CommandDispatcher that processes the responses of this controller.
	 */
	private CommandDispatcher _dispatcher = null;

	/**
	 * <p>
	 * The commandParser is a class that is used to treat the Byte[] answer from
	 * Scancoin to a Package type.
	 */
	private CommandParser _commandParser = null;

	/**
	 * <p>
	 * The _package object. It is created when sent to the socket and used when
	 * received is response.
	 */
	private Package _package = null;

	/**
	 * <p>
	 * Counts the number of times that an invalid message was received from a
	 * Scancoin Controller.
	 */
	private int _parseErrorCount = 0;

	/**
	 * <p>
	 * The controller ID needs to connect to a Scancoin Controller.
	 * </p>
	 */
	private int _id = 0;

	/**
	 * <p>
	 * Creates a SocketManager. The SocketManager creates a socket to make the
	 * connection between iButton Server and Scancoin Controller.
	 * </p>
	 * 
	 * @param host
	 *            - The IP address where the massages will be sent.
	 * @param port
	 *            - The TCP port to be used to send the massage.
	 * @param id
	 *            - The ID of the specific controller.
	 * @param dispatcher
	 *            - The CommandDispatcher class
	 */
	public SocketManager(String host, int port, int id, CommandDispatcher dispatcher) {

		// Creating the SocketController connects immediately, and it calls back into this object,
		// so every field it uses must be assigned before this line.
		_host = host;
		_port = port;
		_id = id;
		_dispatcher = dispatcher;
		_commandParser = new CommandParser();
		_socketController = new SocketController(_host, _port, this);
	}

	/**
	 * <p>
	 * Monitors the connection with the controller. If the SocketManager has no
	 * connection with the controller, it stops the dispatcher, sends a log
	 * alarm and stops the Thread.
	 * </p>
	 */
	@Override
	public void run() {

		Log.LOGGER.debug("Thread SocketManager started");

		while (_keepAlive) {
			// A lost connection is acted on only while the server side is connected; once acted
			// on, the dispatcher is removed, an alarm is raised and this loop ends for good.
			if (!isConnected() && SocketContainer.getInstance().isServerConnected()) {
				Log.LOGGER.debug("Socket Manager is not connected. " + _host);

				SocketContainer.getInstance().stopDispatcher(_id, true);
				LogHandler.getInstance().sendLogAlarm(_id);
				_keepAlive = false;
				Log.LOGGER.debug("Socket Manager removed from container: " + _host);
				
    		}else{
    			// While the link is healthy, any pending log alarm for this id is cleared on every
    			// 5-second pass.
    			LogHandler.getInstance().removeLogId(_id);	
			}

			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				Log.LOGGER.error("Exception: " + e.getMessage(), e);
			}
		}

		Log.LOGGER.debug("Thread SocketManager finished : " + _host);
	}

	/**
	 * <p>
	 * Gets the connection status value that indicates if this socket is
	 * connected to a controller.
	 * </p>
	 * 
	 * @return True if it is connected.
	 */
	public synchronized boolean isConnected() {

		return this._isConnected;
	}

	/**
	 * <p>
	 * Sets the connection status value that indicates if this socket is
	 * connected to a controller.
	 * </p>
	 * 
	 * @param isConnected
	 *            - True if it is connected.
	 */
	public synchronized void setConnected(boolean isConnected) {

		this._isConnected = isConnected;
	}

	/**
	 * <p>
	 * Stops the dispatcher class related to this socket. If an Exception occurs
	 * to connect to a Scancoin Controller this method indicates that the
	 * connection with the controller was interrupted. In this case, the
	 * CommandDispatcher object is removed from the Dispatcher container.
	 * It holds no lock of this manager while the container's is taken: a server stop takes the
	 * container's first and this manager's after it.
	 * </p>
	 */
	public void stopDispatcherStatus() {

		SocketContainer.getInstance().stopDispatcher(_id, true);
	}

	/**
	 * <p>
	 * Sends a command to the Scancoin Socket Controller.
	 * </p>
	 * 
	 * @param cmd
	 *            - The command Bytes to be sent to the controller.
	 * @param pkg
	 *            - The package that will be sent to the Scancoin Controller.
	 * @param clientResponser
	 *            - The client that has to execute an action after the response
	 *            from a Scancoin Controller.
	 */
	public synchronized void sendCommand(byte[] cmd, Package pkg,
			ResponserInterface clientResponser) {

		// The responder and package are replaced before sending, so a reply is always matched to
		// the most recent caller, even when send dropped the command because one was already
		// pending.
		_clientResponser = clientResponser;
		_package = pkg;

		_socketController.send(cmd);
	}

	/**
	 * <p>
	 * Stops the socket connection.
	 * </p>
	 */
	public synchronized void stop() {

		Log.LOGGER.debug("Closing SocketManager connection");
		_socketController.stopConnection();
		setConnected(false);
		_keepAlive = false;
		Log.LOGGER.debug("SocketManager connection closed");
	}

	/**
	 * <p>
	 * Processes a Scancoin Controller's response.
	 * </p>
	 * 
	 * @param commandAnswer
	 *            - The byte[] of a response received from a Scancoin
	 *            Controller.
	 */
	public void processResponse(byte[] commandAnswer) {

		Package responsePackage = new Package();

		// The id is taken from the last package sent, or 0 if none; when the bytes are parsed this
		// object is replaced by the parser's result, so the id is kept only for null input.
		responsePackage.setId(_package != null ? _package.getId() : 0L);

		if(commandAnswer != null) {

			_commandParser.setControllerModel(_dispatcher.getControllerModel());
			responsePackage = _commandParser.parseCommand(commandAnswer);

			if (responsePackage.getType() == TypeResponseEnum.ERROR) {

				// Only consecutive parse errors count, since any valid response resets the
				// counter; on exactly the third in a row the dispatcher is stopped, and later
				// errors do not repeat this.
				_parseErrorCount ++;
				if(_parseErrorCount == 3){

					Log.LOGGER.debug("Error: " +
							"Invalid Command Received from Controller " + _id);
					SocketContainer.getInstance().addControllerMsg(
							"Error: " +
							"Invalid Command Received from Controller " + _id);
					SocketContainer.getInstance().stopDispatcher(_id, false);
				}
			}else{
				_parseErrorCount = 0;
			}
		}
		else{

			responsePackage.setType(TypeResponseEnum.ERROR);
			responsePackage.setKeyMsg("error.emptyResponse");
		}

		// Every response, including a parse error, is still passed to the dispatcher with the raw
		// bytes and the current responder.
		_dispatcher.processResponse(responsePackage, commandAnswer, _clientResponser);
	}

	/**
	 * <p>
	 * Writes an error message that will be used in the alarm dialog.
	 * </p>
	 * 
	 * @param msg
	 *            - The error message.
	 */
	public void reportConnectionError(String msg) {

		String error = BundleUtil.getMsg("ipass.connection.error",
				new Object[] { Integer.valueOf(_dispatcher.getControllerId()) });
		error += " " + msg;
		SocketContainer.getInstance().addControllerMsg(error);

		Package pkg = new Package();
		pkg.setKeyMsg("erro.connection.reset");
		pkg.setType(TypeResponseEnum.ERROR);
		// An error package is sent to the current responder so a caller waiting on a command gets
		// a reply when the connection fails or closes.
		_dispatcher.processResponse(pkg, null, _clientResponser);
	}
}
