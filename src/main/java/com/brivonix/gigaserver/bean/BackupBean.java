/*
 * Exposes only the scheduled backup settings: list reads them from ScheduledBackupRoutine and
 * returns them in a Package keyed by the scheduled-backup title, while the other operations return
 * null.
 */
package com.brivonix.gigaserver.bean;

import com.brivonix.gigaserver.control.ScheduledBackupRoutine;
import com.brivonix.gigautil.packages.Package;
import com.brivonix.gigautil.vo.Backup;

public class BackupBean extends CommonBean{

	@Override
	public Object create(Object objeto) {
		return null;
	}

	@Override
	public Object update(Object objeto) {
		return null;
	}

	@Override
	public Object delete(Object objeto) {
		return null;
	}

	@Override
	public Object list(Object objeto) {
		Package response = this.getInstanceResponse("ipass.backup.title.scheduled");
		// Static call; the argument to list is not used, and this path has no error branch.
		Backup backup = ScheduledBackupRoutine.getPropertiesValues();

		response.setObject(backup);
		
		return response;
	}

	@Override
	public Object search(Object objeto) {
		return null;
	}

	@Override
	public Object exist(Object objeto) {
		return null;
	}

}
