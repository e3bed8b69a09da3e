/*
 * Applies a hierarchy update to the users linked to each of its controllers. processCommand echoes
 * the client package back first. For command 4 it then walks the hierarchy's controllers and, for
 * each user entry, asks UserBI to update or remove that user on the controller. getUserByID
 * resolves each entry through the shared search so that only users belonging to this hierarchy are
 * touched.
 */
package com.brivonix.gigaserver.business.commands;

import com.brivonix.gigaserver.interfaces.ControllerCommandInterface;
import com.brivonix.gigaserver.interfaces.ResponserInterface;
import com.brivonix.gigautil.enumerator.HierarchyStatusEnum;
import com.brivonix.gigautil.packages.Package;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.vo.Controller;
import com.brivonix.gigautil.vo.HierarchiesController;
import com.brivonix.gigautil.vo.Hierarchy;
import com.brivonix.gigautil.vo.User;
import com.brivonix.gigautil.vo.UsersController;

import java.util.List;

public class HierarchyBI extends CommonBI implements ControllerCommandInterface{
 

	/**
	 * One UserBI, made in the constructor, carries out every per-user update and removal.
	 */
	private UserBI _userBI = null;

	public HierarchyBI() {
		 _userBI = new UserBI();
	}

	@Override
	public void processCommand(Package pkg, ResponserInterface responser) {

		// The package object must be a Hierarchy for every command, since this cast runs before
		// the command is checked.
		Hierarchy hierarchy = (Hierarchy)pkg.getObject();

		// The client gets its own package back before any controller work; commands other than 4
		// stop after this echo.
		responser.processResponse(pkg);

		switch (pkg.getCommand()) {
		
			case 4:{//Update an existing hierarchy
		   		Log.LOGGER.debug("Update hierarchy command received, hierarchy: " + hierarchy.getName() + " | number of controllers: " + hierarchy.getHierarchiesControllers().size());
		   		for(HierarchiesController hc: hierarchy.getHierarchiesControllers()) {
		   			
		   				Log.LOGGER.debug("HIERARCHY STATUS: " + hc.getMoficationStatus().getLabel());
		   				// MODIFIED entries are updated and REMOVED entries removed; any other
		   				// status, or an entry with no user list, is skipped.
		   				if (hc.getMoficationStatus().equals(HierarchyStatusEnum.MODIFIED)) {
		   		   			if (hc.getUsersControllers() != null) {
		   			   				Log.LOGGER.debug("\n\n\n\n\n INSERT HIERARCHY CONTROLLER: " + hc.getPk().getControllerId() + " | " + hc.getUsersControllers().size() + " | " + hc.getMoficationStatus().getLabel() + " \n\n\n\n");
			   						for(UsersController uc: hc.getUsersControllers()) {
			   							User user = getUserByID(uc.getUserId().intValue());
			   							// Users that are not found, have no hierarchy, or belong
			   							// to another hierarchy are left alone.
			   							if (user!=null && user.getHierarchieId()!=null && user.getHierarchieId().intValue() == hierarchy.getHierarchyId().intValue()) {
			   								_userBI.processUpdateCommand(pkg, user, uc, responser);
			   							}
			   						} //END INNER FOR
		   		   			}	
						} else {
							if (hc.getMoficationStatus().equals(HierarchyStatusEnum.REMOVED)) {
								if (hc.getUsersControllers() != null) {
									Log.LOGGER.debug("\n\n\n\n\n REMOVE HIERARCHY CONTROLLER: " + hc.getPk().getControllerId() + " | " + hc.getUsersControllers().size() + " | " + hc.getMoficationStatus().getLabel() + " \n\n\n\n");
									for(UsersController uc: hc.getUsersControllers()) {
										User user = getUserByID(uc.getUserId().intValue());
			   							if (user!=null && user.getHierarchieId()!=null && user.getHierarchieId().intValue() == hierarchy.getHierarchyId().intValue()) {
			   								_userBI.processRemoveCommand(pkg, user, uc, responser);
			   							}
									} //END INNER FOR
								

								}
							}
						}
		   		}//END MAIN FOR		
				break;
			}
			
		}

	}

	/**
	 * Looks up a user by its id; returns null when not found.
	 */
	private User getUserByID(int userId) {
		Log.LOGGER.debug("USER ID: " + userId);

		// A probe User with only the id set is passed to searchObject, and the first element of
		// the result list is taken.
		User user = new User();
	  	user.setUserId(userId);
		Package pkgUser = (Package) searchObject(user);
		
		List<User> users = (List<User>)pkgUser.getObject();
		if (users != null && users.size() != 0){
			return users.get(0);
		}	
		
		Log.LOGGER.error("Error when retrieve informations of the User ID: " + userId);
		
		return null;
	}

	/**
	 * Empty: no handlers are tracked here.
	 */
	@Override
	public void removeHandler(ResponserInterface responseHandler,
			boolean isError, Controller controller) {
	}




}
