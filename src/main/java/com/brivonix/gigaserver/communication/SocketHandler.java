package com.brivonix.gigaserver.communication;

import com.brivonix.gigaserver.control.PackageHandler;
import com.brivonix.gigaserver.interfaces.DataBaseStatusChanged;
import com.brivonix.gigaserver.interfaces.ResponserInterface;
import com.brivonix.gigaserver.view.MainPanel;
import com.brivonix.gigautil.enumerator.TypeResponseEnum;
import com.brivonix.gigautil.packages.Package;
import com.brivonix.gigautil.util.Log;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Objects;

import javax.net.ssl.SSLSocket;

/**
 * One per client connection. run() reads packages on the calling thread, while the PackageHandler
 * runs on its own thread started in the constructor.
 */
public class SocketHandler implements Runnable, ResponserInterface {

    // Classes a client may send: the packages and value objects, and the JDK types they hold.
    private static final ObjectInputFilter CLIENT_CLASSES = ObjectInputFilter.Config.createFilter(
            "com.brivonix.gigautil.**;java.lang.*;java.util.*;java.sql.*;java.math.*;java.awt.Color;!*");

    // -----------------------------
    // Main variables:
    // -----------------------------
    private SSLSocket _sslSocket = null; // Client socket
    // Flag for indicate when thread must finish
    private boolean _keepAlive = true;

    // -----------------------------
    // Streams:
    // -----------------------------
    // Input stream of the socket
    private ObjectInputStream _istream = null;
    // Output stream of the socket
    private ObjectOutputStream _ostream = null;

    // -----------------------------
    // Classes:
    // -----------------------------
    // Class who controls data received
    private PackageHandler _packageHandler = null;
    private Session _session = null;

    // -----------------------------
    // Interfaces:
    // -----------------------------
    private MainPanel _mainPanel = null; // Server main panel
    private DataBaseStatusChanged _dataBaseStatusChanged = null;

    public SocketHandler(SSLSocket sslSocket, MainPanel mainPanel) {
        Log.LOGGER.info("New client connected: " + sslSocket.getInetAddress() + " : " + sslSocket.getPort());
        this._sslSocket = sslSocket;
        this._mainPanel = mainPanel;
        try {
            // Blocks until the client's stream header arrives. The filter must be set before the
            // first readObject, because ObjectInputStream refuses a filter change once an object
            // has been read.
            _istream = new ObjectInputStream(_sslSocket.getInputStream());
            _istream.setObjectInputFilter(CLIENT_CLASSES);
            // If a stream fails to open, the remaining fields stay null and processResponse sends
            // nothing.
            _ostream = new ObjectOutputStream(_sslSocket.getOutputStream());
            _packageHandler = new PackageHandler(this);
            new Thread(_packageHandler).start();
        } catch (IOException e) {
            Log.LOGGER.error("Exception: " + e.getMessage(), e);
        }
        Log.LOGGER.debug(sslSocket.getInetAddress() + " - SocketHandler created");
    }

    // ---------------------------------------------------
    // Override Methods:
    // ---------------------------------------------------

    /**
     * Main method, begin recives all input streams from client socket and
     * process this
     */
    @Override
    public void run() {
        Log.LOGGER.debug("Thread SocketHandler started");
        try {
            Package pkg = null;
            // readObject blocks, so _keepAlive is only checked between packages. Closing the
            // socket in stopCommunication is what ends a blocked read.
            while (_keepAlive && (pkg = (Package) _istream.readObject()) != null) {
                String packageObject = "null object";
                if (pkg.getObject() != null) {
                    packageObject = pkg.getObject().toString();
                }
                // A package that arrives after a stop request is dropped.
                if (!_keepAlive) {
                    return;
                }
                Log.LOGGER.debug(_sslSocket.getInetAddress() + " - Server Received Package <-- " + packageObject);
                if (_packageHandler != null) {
                    // While synchronizing, the reply echoes the request's id and command so the
                    // client can match the error to its request.
                    if (SessionContainer.getInstance().isSynchronizing() == false) {
                        _packageHandler.handlePackage(pkg);
                        // Wakes the PackageHandler thread waiting on its monitor, after the
                        // package has been handed over.
                        synchronized (_packageHandler) {
                            _packageHandler.notifyAll();
                        }
                    } else {
                        Package response = new Package();
                        response.setId(pkg.getId());
                        response.setCommand(pkg.getCommand());
                        response.setKeyMsg("ipass.error.is.synchronizing");
                        response.setType(TypeResponseEnum.ERROR);
                        processResponse(response);
                    }
                }
            }
        } catch (EOFException e) {
            Log.LOGGER.debug(_sslSocket.getInetAddress() + " - End of file reached, socket closed.");
        } catch (IOException e) {
            // A closed or reset socket counts as a normal disconnect and is logged at debug level.
            if (e.getMessage().contains("socket closed") || e.getMessage().contains("Connection reset")) {
                Log.LOGGER.debug("Socket closed. " + e.getMessage());
            } else {
                Log.LOGGER.error("EOFException: " + e.getMessage(), e);
            }
        } catch (ClassNotFoundException e) {
            Log.LOGGER.error("Exception: " + e.getMessage(), e);
        } finally {
            // Every exit path closes the connection. The handler itself stays in
            // SessionContainer's list.
            stopCommunication();
            _keepAlive = true;
            Log.LOGGER.info("Client Stop communication.");
        }
    }

    /**
     * Method that allows send a package to client
     *
     * @param pkg = Package to be sent to the client
     */
    @Override
    public synchronized void processResponse(Package pkg) {
        try {
            if (pkg != null) {
                if (_ostream != null) {
                    _ostream.writeObject(pkg);
                    _ostream.flush();
                    _ostream.reset();
                    // A package flagged as sent without a database connection triggers the status
                    // listener after it goes out.
                    if (pkg.isDataBaseConnected() == false) {
                        if (_dataBaseStatusChanged != null) {
                            _dataBaseStatusChanged.notifyStatusChanged();
                        }
                    }
                }
                // Logged as sent even when no output stream exists.
                Log.LOGGER.info("Server sent package --> " + pkg.toString());
            } else {
                Log.LOGGER.warn("Package is NULL, NOT sent to client.");
            }
        } catch (IOException e) {
            Log.LOGGER.error("Exception: " + e.getMessage());
        }
    }

    // ---------------------------------------------------
    // Auxiliar Methods:
    // ---------------------------------------------------
    /**
     * Method used to stop communication with client.
     */
    public synchronized void stopCommunication() {

        Log.LOGGER.debug("Closing SocketHandler connection");
        _keepAlive = false;

        if (_packageHandler != null) {
            _packageHandler.stop();
        }
        _packageHandler = null;

        try {
            if (_sslSocket == null || _sslSocket.isClosed()) {
                _ostream = null;
                _istream = null;
                _sslSocket = null;
            } else {
                if (_ostream != null) {
                    // Closing either stream also closes the underlying socket.
                    _ostream.close();
                }
                if (_istream != null) {
                    _istream.close();
                }
                _sslSocket.close();
            }
            setSession(null);
        } catch (IOException e) {
            _istream = null;
            _ostream = null;
            _sslSocket = null;
            _packageHandler = null;
            Log.LOGGER.error("Exception: " + e.getMessage(), e);
        }
        Log.LOGGER.debug("SocketHandler connection closed");
    }

    public void setDataBaseStatusChanged(DataBaseStatusChanged dataBaseStatusChanged) {
        this._dataBaseStatusChanged = dataBaseStatusChanged;
    }

    public synchronized Session getSession() {
        return _session;
    }

    public synchronized void setSession(Session session) {
        this._session = session;
    }

    public MainPanel getMainPanel() {
        return _mainPanel;
    }

    public String getIp() {
        // A handler whose socket failed to close keeps no socket; it stays in the session list.
        return _sslSocket == null ? null : _sslSocket.getInetAddress().getHostAddress();
    }

    // ---------------------------------------------------
    // Auxiliar Methods:
    // ---------------------------------------------------
    @Override
    public boolean equals(Object obj) {
        // Only the IP is compared, so two connections from one host are equal, and two handlers
        // without a socket are equal too.
        if (obj instanceof SocketHandler) {
            SocketHandler other = (SocketHandler) obj;
            if (Objects.equals(other.getIp(), this.getIp())) {
                return true;
            }
        }
        return false;
    }

}
