/*
 * Receives a response package produced while a command is handled.
 */
package com.brivonix.gigaserver.interfaces;

public interface ResponserInterface {
	public void processResponse(com.brivonix.gigautil.packages.Package response);
}
