/*
 * Callback contract through which the view receives refreshed dispatcher lists and status
 * messages.
 */
package com.brivonix.gigaserver.view;

import com.brivonix.gigaserver.communication.controllers.DispatcherStatus;

import java.util.List;

public interface ControllerMonitor {

	public void updateControllerList(List<DispatcherStatus> dispatchers);
	
	public void addControllerMsg(String msg);
}
