/*
 * Implements ControllerMonitor by ignoring controller list updates and printing each message to
 * standard output as given, without the timestamp and bundle lookup that MainPanel applies.
 */
package com.brivonix.gigaserver.view;

import com.brivonix.gigaserver.communication.controllers.DispatcherStatus;

import java.util.List;

/**
 * Controller monitor that prints messages to standard output.
 */
public class MonitorMock implements ControllerMonitor {

    @Override
    public void updateControllerList(List<DispatcherStatus> dispatchers) {

    }

    @Override
    public void addControllerMsg(final String msg) {
        System.out.println(msg);

    }

}
