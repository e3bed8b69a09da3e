/*
 * Handles a received package and answers through the given responser.
 */
package com.brivonix.gigaserver.interfaces;

public interface ControllerCommandInterface {
	void processCommand(com.brivonix.gigautil.packages.Package parcel, ResponserInterface responser);
}
