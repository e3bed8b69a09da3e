/*
 * Passes each visit package back to its responser and, for command 3 only, hands the visit's user
 * to a new UserBI as command 18. Before that it fetches the user's controller assignments through
 * UsersControllerBean and attaches them to the user. Other commands are only echoed.
 */
package com.brivonix.gigaserver.business.commands;

import com.brivonix.giga.dao.impl.VisitDAO;
import com.brivonix.gigaserver.bean.UsersControllerBean;
import com.brivonix.gigaserver.interfaces.ControllerCommandInterface;
import com.brivonix.gigaserver.interfaces.ResponserInterface;
import com.brivonix.gigautil.packages.Package;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.vo.Controller;
import com.brivonix.gigautil.vo.User;
import com.brivonix.gigautil.vo.UsersController;
import com.brivonix.gigautil.vo.Visit;

import java.util.List;

/**
 * Visit Business Interface
 * 
 * 
 */
public class VisitBI extends CommonBI implements ControllerCommandInterface {
	
	/**
	 * Holds the package of the latest processCommand call and is overwritten by each call.
	 */
	private Package _package = null;

	/**
	 * Dao
	 */
	private VisitDAO _visitDAO=null;
	
	public VisitBI() {
		super();
		_visitDAO = new VisitDAO();
	}

	@Override
	public void processCommand(Package pkg, ResponserInterface responser) {
		_package = pkg;
		_responserInterface = responser;
		_responserInterface.processResponse(_package);
		
		UserBI userBI = new UserBI();
		// The cast runs for every command, so an object that is not a Visit throws even when the
		// command is not 3.
		Visit visit = (Visit)pkg.getObject();
		
		// remove the visit's user from the controllers
		if(pkg.getCommand()== 3)
		{
			User user=visit.getVisitUser();
			
			//retrieve user_controller_id to remove
			UsersController usrCtrl=new UsersController();
			usrCtrl.setUserId(user.getUserId());
			
			UsersControllerBean usrCtrlBean = new UsersControllerBean();
			// list answers with a Package whose object is the assignment list, which replaces the
			// user's current controllers below.
			Package retUsrCtrl=(Package)usrCtrlBean.list(usrCtrl);
			
			user.setUsersControllers((List)retUsrCtrl.getObject());
			
			Package pkgTemp= new Package();
			pkgTemp.setCommand(18);
			pkgTemp.setObject(user);
			// The UserResponseHandler has no dispatcher and only logs, so nothing UserBI reports
			// reaches this command's responser, and the info line below does not depend on any
			// controller answer.
			userBI.processCommand(pkgTemp, new UserResponseHandler(null, "0x14"));

			Log.LOGGER.info("Visit ID: "+visit.getVisitId()+" Removed in controller");
		}
	}

	@Override
	public void removeHandler(ResponserInterface responseHandler, boolean isError, Controller controller) {
			
	}
}
