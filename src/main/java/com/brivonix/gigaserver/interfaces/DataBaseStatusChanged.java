/*
 * Callback used to signal that a database status has changed.
 */
package com.brivonix.gigaserver.interfaces;

public interface DataBaseStatusChanged {
	void notifyStatusChanged();
}
