package com.brivonix.gigaserver.business;

import com.brivonix.gigaserver.business.commands.CommonBI;
import com.brivonix.gigaserver.communication.controllers.DispatcherStatus;
import com.brivonix.gigaserver.communication.controllers.SocketContainer;
import com.brivonix.gigaserver.interfaces.ResponserInterface;
import com.brivonix.gigautil.util.BundleUtil;

/**
 * <p>Description: Handle the controller responses to a sent command</p>
 */
public class ResponseHandler implements ResponserInterface {

    /** Establish dispatcher to be used */
    private DispatcherStatus _dispatcher = null;
    /** Store the command type */
    private String _commandType = null;
    /** Commom Business Interface */
    private CommonBI _commonBI = null;
    /** Store the response package */
    private com.brivonix.gigautil.packages.Package _package = null;

    /**
     * Constructor
     * @param dispatcher DispatcherStatus
     * @param commandType String
     * @param commonBI CommonBI
     */
    public ResponseHandler(DispatcherStatus dispatcher, String commandType, CommonBI commonBI) {
        // Any argument may be null. A null dispatcher skips the status and message updates, and a
        // null commonBI skips handler removal. The command type is used in reportError to decide
        // whether to flag the dispatcher.
        _dispatcher = dispatcher;
        _commandType = commandType;
        _commonBI = commonBI;
    }

    /**
     * This method receive the server response
     * @param packet Package
     */
    @Override
    public void processResponse(com.brivonix.gigautil.packages.Package packet) {
        // set local variables
        boolean isError = false;
        // The packet is kept before it is inspected, so getPackage returns it even when its
        // payload is not Boolean.
        _package = packet;
        // get server response
        if (_package.getObject() instanceof Boolean) {
            // get value
            boolean success = (Boolean) packet.getObject();
            // process response
            if (!success && _dispatcher != null) {
                // controller out of synz: set dispatcher connection error status
                _dispatcher.setConnectionStatus(3);
                // add message
                SocketContainer.getInstance().addControllerMsg(BundleUtil.getMsg("ipass.controller.msg.outofsync", new Object[]{_dispatcher.getController().getControllerId(), _commandType}));
                // update controller list
                SocketContainer.getInstance().updateControllerList();
                // set is error variable
                isError = true;
            } else {
                // controller synz
                if (_dispatcher != null) {
                    // set dispatcher connection ok status
                    _dispatcher.setConnectionStatus(1);
                }
                // update controller list
                SocketContainer.getInstance().updateControllerList();
            }
        }
        // remove handler from listeners
        if (_commonBI != null) {
            // The handler is removed on every response path, success or failure. isError tells the
            // business interface whether this controller's command failed.
            _commonBI.removeHandler(this, isError, _dispatcher != null ? _dispatcher.getController() : null);
        }
    }

    /**
     * This method handle the dispatcher errors
     */
    public void reportError() {
        // With no command type, no status or message update is made. The handler is still removed
        // below and always reported as an error.
        if (_commandType != null) {
            if (_dispatcher != null) {
                // set dispatcher connection error status
                _dispatcher.setConnectionStatus(3);
                // add message
                SocketContainer.getInstance().addControllerMsg(BundleUtil.getMsg("ipass.controller.msg.outofsync", new Object[]{_dispatcher.getController().getControllerId(), _commandType}));
                // update controller list
                SocketContainer.getInstance().updateControllerList();
            }
        }
        // remove handler from listeners
        if (_commonBI != null) {
            // reportError always passes true as the error flag, whatever happened above.
            _commonBI.removeHandler(this, true, _dispatcher != null ? _dispatcher.getController() : null);
        }
    }

    /**
     * This method return the socket response
     * @return Package
     */
    public com.brivonix.gigautil.packages.Package getPackage() {
        // This is null until processResponse has run at least once, for example when only
        // reportError was called.
        return _package;
    }
}
