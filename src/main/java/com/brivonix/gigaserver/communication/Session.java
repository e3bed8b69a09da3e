package com.brivonix.gigaserver.communication;

import com.brivonix.gigautil.vo.Operator;

import java.util.ArrayList;

/**
 * Per-client state read by the broadcast threads in SessionContainer. Every accessor takes this
 * session's lock, but the lists are returned by reference, not copied.
 */
public class Session {

    private Operator _operator = null;

    // Objects: Controller ID's Selected for operator
    private ArrayList<Number> _controllers = null;
    // Objects: Types ID's of logs Selected for operator
    private ArrayList<Number> _types = null;

    /**
     * Only sessions with this flag set receive log packages and controller status packages from
     * SessionContainer.
     */
    private boolean _isMonitoring = false;

    public Session() {
    }

    public synchronized Operator getOperator() {
        return _operator;
    }

    public synchronized void setOperator(Operator operator) {
        this._operator = operator;
    }

    public synchronized ArrayList<Number> getControllers() {
        return _controllers;
    }

    public synchronized void setControllers(ArrayList<Number> controllers) {
        _controllers = controllers;
    }

    public synchronized ArrayList<Number> getTypes() {
        return _types;
    }

    public synchronized void setTypes(ArrayList<Number> types) {
        _types = types;
    }

    public synchronized void setMonitoring(boolean isMonitoring) {
        _isMonitoring = isMonitoring;
    }

    public synchronized boolean isMonitoring() {
        return _isMonitoring;
    }

}
