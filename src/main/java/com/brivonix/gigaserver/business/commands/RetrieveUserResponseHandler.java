/*
 * Receives one user response, turning a map of index to UserRecover into a list, then wakes
 * threads waiting on this handler's monitor; getUsers returns that list and containError the
 * outcome.
 */
package com.brivonix.gigaserver.business.commands;

import com.brivonix.gigaserver.interfaces.ResponserInterface;
import com.brivonix.gigautil.enumerator.TypeResponseEnum;
import com.brivonix.gigautil.vo.UserRecover;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RetrieveUserResponseHandler implements ResponserInterface {

	private List<UserRecover> _usersRecovers;
	private int _startIndex;
	private boolean _error = false;

	public RetrieveUserResponseHandler() {
		_usersRecovers = null;
	}
	
	/**
	 * The default constructor leaves the start index 0, so user numbers equal map keys.
	 */
	public RetrieveUserResponseHandler(int startindex){
		_usersRecovers = null;
		_startIndex = startindex;
	}

	@Override
	public void processResponse(com.brivonix.gigautil.packages.Package pkg) {
		
		this._error = false;
		
		synchronized (this) {
			if (pkg.getObject() instanceof HashMap) {
				HashMap<Integer, UserRecover> usersHash = (HashMap<Integer, UserRecover>)pkg.getObject();
				_usersRecovers = new ArrayList<UserRecover>();
				UserRecover userRecovery;
				for (Integer key : usersHash.keySet())
				{
					userRecovery = usersHash.get(key);
					// E.g. start index 100 and key 3 give user number 103; list order follows the
					// HashMap's key iteration, not key order.
					userRecovery.setUserNumber(key.intValue() + _startIndex);
					_usersRecovers.add(userRecovery);
					
				}
			} else {
				_usersRecovers = new ArrayList<UserRecover>();
				if(pkg.getType() == TypeResponseEnum.ERROR){
					this._error = true;
				}
			}
			notifyAll();
		}
	}

	public List<UserRecover> getUsers() {
		return this._usersRecovers;
	}
	
	public boolean containError() {
		return this._error;
	}
}
