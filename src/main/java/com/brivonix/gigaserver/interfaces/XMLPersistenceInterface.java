/*
 * Storage contract for Identiable records, covering writes, removal, lookup of one record and
 * retrieval of all of them.
 */
package com.brivonix.gigaserver.interfaces;

import com.brivonix.gigautil.interfaces.Identiable;

import java.util.Collection;

public interface XMLPersistenceInterface {
	public void save(Identiable data);
	public void edit(Identiable data);
	public void delete(Identiable data);
	public Identiable get(Identiable data);
	public Collection<Identiable> getAll();
}
