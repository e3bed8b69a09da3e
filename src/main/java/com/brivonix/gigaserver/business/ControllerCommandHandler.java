package com.brivonix.gigaserver.business;

import com.brivonix.gigaserver.business.commands.ControllerCommandDelegate;
import com.brivonix.gigaserver.interfaces.ResponserInterface;
import com.brivonix.gigautil.packages.Package;

/**
 * Classe responsavel por encapsular todas as chamadas a classe ControllerCommandDelegate
 *
 * iPass
 *
 *
 */
public class ControllerCommandHandler {

	/**
	 * The delegate is chosen from the type of the package's payload, not from its command.
	 */
	public void processCommand(Package pack, ResponserInterface responser) {
		ControllerCommandDelegate.getInstance(pack.getObject()).processCommand(pack, responser);
	}

}
