package com.brivonix.gigaserver.communication;

import com.brivonix.gigaserver.communication.controllers.SocketContainer;
import com.brivonix.gigaserver.view.MainPanel;
import com.brivonix.gigautil.util.BundleUtil;
import com.brivonix.gigautil.util.Log;

import java.io.IOException;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

/**
 * Accept loop. Each accepted client gets its own thread, which also runs that client's read loop.
 */
public class SocketServer implements Runnable {

    private SSLServerSocket _sslServerSocket = null;
    private boolean _keepAlive = true;

    private MainPanel _mainPanel = null;

    private boolean _isReady = false;

    public SocketServer(MainPanel mainPanel) {
        this._mainPanel = mainPanel;
    }

    @Override
    public void run() {
        Log.LOGGER.debug("Thread SocketServer started");
        try {
            //Get the TLS socket factory
            final ServerSocketFactory socketFactory = SSLServerSocketFactory.getDefault();

            //create the server socket on the configured port
            _sslServerSocket = (SSLServerSocket) socketFactory.createServerSocket(Integer.parseInt(BundleUtil.getString("ipass.socketserver.port"))); //port

            // Wakes the thread waiting on the main panel once the port is bound. On failure it is
            // woken with _isReady false.
            synchronized (_mainPanel) {
                _isReady = true;
                _mainPanel.notify();
            }

            while (_keepAlive == true) {
                // Blocks until a client connects. stop() closing the server socket makes it throw
                // with "socket closed".
                final SSLSocket socket = (SSLSocket) _sslServerSocket.accept();
                // The handshake and the client's stream header are read on the client's own thread:
                // a client that is slow or fails there holds up no other client.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The explicit handshake lets a failed client be closed here before
                            // any object stream is opened.
                            socket.startHandshake();
                        } catch (IOException e) {
                            Log.LOGGER.warn("Handshake failed: " + socket.getInetAddress() + " - " + e.getMessage());
                            try {
                                socket.close();
                            } catch (IOException e1) {
                                Log.LOGGER.error("Exception: " + e1.getMessage(), e1);
                            }
                            return;
                        }
                        SocketHandler sk = new SocketHandler(socket, _mainPanel);
                        sk.setDataBaseStatusChanged(_mainPanel);
                        // Registered before run() so broadcasts reach it while it reads. An older
                        // handler from the same IP is stopped here.
                        SessionContainer.getInstance().addSocketHandler(sk);
                        sk.run();
                    }
                }).start();
            }
        } catch (IOException e) {
            synchronized (_mainPanel) {
                _isReady = false;
                _mainPanel.notify();
            }
            if (e.getMessage().contains("socket closed")) {
                Log.LOGGER.debug("Server connection closed");
            } else if (e.getMessage().contains("Address already in use: JVM_Bind")) {
                Log.LOGGER.debug("Server with address already in use");
            } else {
                Log.LOGGER.warn("Exception", e);
            }
        } finally {
            // Reset so that run() can be started again after stop().
            _keepAlive = true;
            Log.LOGGER.debug("Thread SocketServer finished");
        }
    }

    /**
     * Stops dispatchers, then clients, then the server socket, which ends the blocked accept().
     * The finally block stops and clears the clients again under the container lock. This also
     * covers handlers registered after the first pass and the case where an earlier step threw.
     */
    public void stop() {
        Log.LOGGER.debug("Closing SocketServer");
        _keepAlive = false;

        try {
            SocketContainer.getInstance().stopAllDispatchers();
            SessionContainer.getInstance().stopAllClientConnections();
            if (_sslServerSocket != null) {
                _sslServerSocket.close();
            }
        } catch (IOException e) {
            Log.LOGGER.error("Exception: " + e.getMessage(), e);
        } finally {
            _sslServerSocket = null;
            synchronized (SessionContainer.getInstance()) {
                for (SocketHandler sk : SessionContainer.getInstance().getSocketHandlers()) {
                    sk.stopCommunication();
                }
                SessionContainer.getInstance().getSocketHandlers().clear();
            }
        }
        Log.LOGGER.debug("SocketServer closed");
    }

    /**
     * Written under the main panel's monitor. It is meaningful to a reader that was woken on that
     * monitor.
     */
    public boolean isReady() {
        return _isReady;
    }

}
