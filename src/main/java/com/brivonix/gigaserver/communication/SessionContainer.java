package com.brivonix.gigaserver.communication;

import com.brivonix.gigaserver.bean.OperatorBean;
import com.brivonix.gigaserver.communication.controllers.DispatcherStatus;
import com.brivonix.gigaserver.communication.controllers.SocketContainer;
import com.brivonix.gigaserver.interfaces.ResponserInterface;
import com.brivonix.gigautil.packages.Package;
import com.brivonix.gigautil.packages.PackageUtils;
import com.brivonix.gigautil.util.BundleUtil;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.vo.LogMonitor;
import com.brivonix.gigautil.vo.NotifyVO;
import com.brivonix.gigautil.vo.StatusControllers;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide singleton holding the connected client handlers. Handlers compare equal by client
 * IP, so the list holds at most one handler per address.
 */
public class SessionContainer {

    private ArrayList<SocketHandler> _socketHandlers = null;
    private static SessionContainer _sessionContainer = null;
    /**
     * Static and reset to 0 whenever a broadcast finds no monitoring session.
     */
    private static int _quantityIsMonitoring = 0;
    private static boolean _isSynchronizing = false;

    private SessionContainer() {
        _socketHandlers = new ArrayList<SocketHandler>();
    }

    /**
     * Created lazily under the class lock, so concurrent first calls still get one instance.
     */
    public static synchronized SessionContainer getInstance() {
        if (_sessionContainer == null) {
            _sessionContainer = new SessionContainer();
        }
        return _sessionContainer;
    }

    /**
     * indexOf relies on SocketHandler.equals, which compares IPs. A new connection from an address
     * already listed stops the older handler and takes its slot.
     */
    public synchronized void addSocketHandler(SocketHandler socketHandler) {
        int index = _socketHandlers.indexOf(socketHandler);
        if (index < 0) {
            Log.LOGGER.debug("Add new Socket Client on SessionContainer.");
            getSocketHandlers().add(socketHandler);
        } else {
            getSocketHandlers().get(index).stopCommunication();
            getSocketHandlers().set(index, socketHandler);
        }
    }

    /**
     * Runs the sends and the pauses outside the container lock. The package must carry a
     * LogMonitor, since any other object fails the cast. Each handler with a session costs at
     * least 200 ms, so 5 such clients hold the caller about 1 s.
     */
    public void sendLogPackage(Package pkg) {
        Log.LOGGER.debug("Server SendLogPackage: " + pkg);
        boolean isAnyClientMonitoring = false;
        // A copy: a client connecting during the sends below changes the list.
        ArrayList<SocketHandler> socketHandlers;
        synchronized (this) {
            socketHandlers = new ArrayList<SocketHandler>(_socketHandlers);
        }
        for (SocketHandler sk : socketHandlers) {
            Session session = sk.getSession();
            if (session != null) {
                LogMonitor log = (LogMonitor) pkg.getObject();
                if (log != null && log.getController() != null) {
                    boolean isAllowedLog = false;
                    // The controller ID must be non-null here, as must the log's type ID below.
                    int controllerID = log.getController().getControllerId().intValue();
                    if (session.isMonitoring()) {
                        // A monitoring session with either list unset gets no logs and does not
                        // count as monitoring for the counter reset.
                        if (session.getTypes() != null && session.getControllers() != null) {
                            int logType = log.getLog().getTypeId().intValue();
                            isAnyClientMonitoring = true;
                            boolean contains = false;
                            // Compared by intValue, so Integer and Long IDs with the same value
                            // match.
                            for (Number controllerInt : session.getControllers()) {
                                if (controllerInt.intValue() == controllerID) {
                                    contains = true;
                                    break;
                                }
                            }

                            if (contains) {
                                for (Number typeInt : session.getTypes()) {
                                    if (typeInt.intValue() == logType) {
                                        isAllowedLog = true;
                                        break;
                                    }
                                }
                                if (isAllowedLog) {
                                    sk.processResponse(pkg);

                                    Log.LOGGER.debug("Sending Log Type: " + log.getLog().getTypeId());
                                }
                            }
                        }
                    }
                    //Generate a delay for give time to send the logs and not break the TCP pipe
                    try {
                        // Sleeps for every handler that has a session, whether or not it is
                        // monitoring.
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        Log.LOGGER.error("Exception: " + e.getMessage(), e);
                    }

                    if (log != null && log.getController() != null && log.getController().getReader() != null
                            && log.getController().getReader() == true) {
                        // The notify (command 9) goes to every client with a session, whatever its
                        // monitoring flag or controller selection.
                        if (log.getLog().getTagSerial() != null) {
                            //Send message "Access Denied"
                            Package pkgControllerNotify = new Package();
                            pkgControllerNotify.setId(PackageUtils.getId());
                            pkgControllerNotify.setCommand(9);
                            NotifyVO notify = new NotifyVO();
                            notify.setModel(log.getLog().getModel());
                            notify.setTagSerial(log.getLog().getTagSerial());
                            notify.setControllerID(log.getController().getControllerId().intValue());
                            pkgControllerNotify.setObject(notify);
                            sk.processResponse(pkgControllerNotify);
                        }
                    } else {
                        // Also reached when the reader flag is false, not only when it is null.
                        Log.LOGGER.error("logMonitor.getController().getReader() is NULL");
                    }
                }
            }
        }
        // No session received logs, so the shared monitoring count is reset to 0.
        if (!isAnyClientMonitoring) {
            setQuantityIsMonitoring(0);
        }
    }

    /**
     * Holds the container lock across all sends, so a connecting client waits in addSocketHandler.
     * Each monitoring session receives command 44 with the statuses of its selected controllers
     * only. The list is sent even when it is empty.
     */
    public synchronized void notifyConnectionStatus(List<DispatcherStatus> controllerDispatchersList) {
        boolean isAnyClientMonitoring = false;
        if (getSocketHandlers() != null) {
            for (SocketHandler sk : getSocketHandlers()) {
                List<StatusControllers> listStatusControllers = new ArrayList<StatusControllers>();
                Session session = sk.getSession();

                if (session != null && session.isMonitoring()) {
                    if (session.getControllers() != null) {

                        isAnyClientMonitoring = true;

                        for (DispatcherStatus dispatcherStatus : controllerDispatchersList) {
                            boolean contains = false;

                            for (Number controllerInt : session.getControllers()) {
                                if (controllerInt.intValue() == dispatcherStatus.getController().getControllerId().intValue()) {
                                    contains = true;
                                    break;
                                }
                            }

                            if (contains) {
                                StatusControllers statusControllers = new StatusControllers();
                                statusControllers.setController(dispatcherStatus.getController());
                                statusControllers.setStatus(dispatcherStatus.getConnectionStatus());

                                listStatusControllers.add(statusControllers);
                            }
                        }

                        Package statusPackage = new Package();
                        statusPackage.setId(PackageUtils.getId());
                        statusPackage.setCommand(44);
                        statusPackage.setObject(listStatusControllers);
                        sk.processResponse(statusPackage);
                    }
                }
            }

            if (!isAnyClientMonitoring) {
                setQuantityIsMonitoring(0);
            }
        }
    }

    /**
     * Returns the live list. Callers that iterate it must hold this container's lock, as
     * SocketServer.stop does.
     */
    public synchronized ArrayList<SocketHandler> getSocketHandlers() {
        return _socketHandlers;
    }

    /**
     * Stops every handler before clearing the list, all under the container lock.
     */
    public synchronized void stopAllClientConnections() {
        for (SocketHandler sk : getSocketHandlers()) {
            sk.stopCommunication();
        }
        getSocketHandlers().clear();
    }

    /**
     * Senders that are not socket clients always pass. A socket client with no session or no
     * controller list is refused.
     */
    public boolean validateDestination(ResponserInterface responseSender, int controllerID) {
        if (responseSender instanceof SocketHandler) {
            SocketHandler sk = (SocketHandler) responseSender;
            Session session = sk.getSession();
            if (session != null && session.getControllers() != null) {
                for (Number controllerInt : session.getControllers()) {
                    if (controllerInt.intValue() == controllerID) {
                        Log.LOGGER.debug("The Operator have access to this controller.");
                        return true;
                    }
                }
            }
            Log.LOGGER.debug("The operator doesn't have access to this controller.");
            return false;
        } else {
            Log.LOGGER.debug("Error when verifying wich controller is allowed for client's session.");
            return true;
        }

    }

    /**
     * The session must carry an operator: its ID is read for the log line whatever printMsg is.
     */
    public void reloadSession(Session session, boolean printMsg) {
        if (session != null) {
            OperatorBean operatorBean = new OperatorBean();
            operatorBean.reloadSession(session.getOperator(), session);
            if (printMsg) {
                SocketContainer.getInstance().addControllerMsg(BundleUtil.getMsg("ipass.operator.session.reload", new Object[]{session.getOperator().getOperatorId()}));
            }
            Log.LOGGER.info("Reload Operator Session (" + session.getOperator().getOperatorId() + " - " + session.getOperator().getName() + ").");
        }
    }

    /**
     * Sessions without an operator are skipped here, unlike in reloadSession.
     */
    public synchronized void reloadAllSessions() {
        if (getSocketHandlers() != null && !getSocketHandlers().isEmpty()) {
            Log.LOGGER.info("Reload All Operators Sessions.");
            for (SocketHandler sk : getSocketHandlers()) {
                if (sk.getSession() != null && sk.getSession().getOperator() != null) {
                    OperatorBean operatorBean = new OperatorBean();
                    operatorBean.reloadSession(sk.getSession().getOperator(), sk.getSession());
                }
            }
        }
    }

    /**
     * Static counter guarded by the class lock, which is separate from the instance lock.
     */
    public static synchronized int getQuantityIsMonitoring() {
        return _quantityIsMonitoring;
    }

    public static synchronized void setQuantityIsMonitoring(int quantityIsMonitoring) {
        _quantityIsMonitoring = quantityIsMonitoring;
    }

    public static synchronized void incrementQuantityIsMonitoring() {
        _quantityIsMonitoring++;
    }

    public static synchronized void decrementQuantityIsMonitoring() {
        _quantityIsMonitoring--;
    }

    /**
     * Static flag read through the singleton. While it is true, SocketHandler.run answers every
     * client request with an error package.
     */
    public synchronized boolean isSynchronizing() {
        return _isSynchronizing;
    }

    public synchronized void setSynchronizing(boolean isSynchronizing) {
        _isSynchronizing = isSynchronizing;
    }
}
