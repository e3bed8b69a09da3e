/*
 * Sends a boot loader command to one controller and blocks the calling thread until a
 * BootLoaderHandler is notified of the reply or 40 seconds pass. It returns whether that reply
 * carried TRUE.
 */
package com.brivonix.gigaserver.business.commands;

import com.brivonix.gigaserver.communication.controllers.Command;
import com.brivonix.gigaserver.communication.controllers.DispatcherStatus;
import com.brivonix.gigaserver.control.controllers.ControllerConstants;
import com.brivonix.gigaserver.exception.CommandPayloadException;
import com.brivonix.gigaserver.interfaces.ResponserInterface;
import com.brivonix.gigautil.packages.Package;
import com.brivonix.gigautil.util.BundleUtil;
import com.brivonix.gigautil.vo.Controller;

public class BootLoaderBI extends CommonBI {
	
	public boolean sendBootLoaderCommand(DispatcherStatus dispatcher) throws CommandPayloadException {

		BootLoaderHandler handler;

		boolean response = false;

		Command cmd = new Command();
		cmd.setCommandType(ControllerConstants.BOOT_LOADER);
		cmd.setDestination(dispatcher.getController().getNumberController());
		handler = new BootLoaderHandler();
		super.invokeCommand(dispatcher, cmd, new Package(), handler);

		// Sincronizando
		synchronized (handler) {
			try {
				// The ACK flag is read after wait returns, whether the thread was woken by
				// notifyAll or by the timeout, so a missing reply yields false.
				handler.wait(40000L);
				response = handler.isACK();
			} catch (InterruptedException e) {
				throw new CommandPayloadException(BundleUtil.getMsg("ipass.controller.command.bootLoader.exception"));
			}
		}

		return response;
	}
	
	/**
	 * Empty because replies go to the BootLoaderHandler, not to a handler list in this class.
	 */
	public void removeHandler(ResponserInterface responseHandler, boolean isError, Controller controller) {
		
	}

}
