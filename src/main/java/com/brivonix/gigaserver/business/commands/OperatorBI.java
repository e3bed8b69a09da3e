package com.brivonix.gigaserver.business.commands;

import com.brivonix.gigaserver.interfaces.ControllerCommandInterface;
import com.brivonix.gigaserver.interfaces.ResponserInterface;

/**
 * This class forwards operator packages to the responser.
 */
public class OperatorBI implements ControllerCommandInterface {

    /**
     * This method sends the package to the next layer for further processing.
     * 
     * @param pkg       represent the package
     * @param responser represent the responser interface
     */
    @Override
    public void processCommand(com.brivonix.gigautil.packages.Package pkg, ResponserInterface responser) {
        // Operator packages need no controller work, so they go straight back to the responser
        // unchanged.
        responser.processResponse(pkg);
    }
}
