/*
 * Forwards create, edit, delete, get and getAll to the XMLPersistenceInterface given at
 * construction, casting each argument to Identiable first.
 */
package com.brivonix.gigaserver.persistence;

import com.brivonix.gigaserver.interfaces.XMLPersistenceInterface;
import com.brivonix.gigautil.interfaces.Identiable;

import java.util.Collection;

public class AbstractionXMLImplementor { 
	
	private XMLPersistenceInterface _xmlPersistence = null;
	
	public AbstractionXMLImplementor(final XMLPersistenceInterface xmlPersistence) {
	    this._xmlPersistence = xmlPersistence;
    }
	
	/**
	 * An argument that is not Identiable fails with ClassCastException here, before reaching the
	 * persistence layer.
	 */
	public void create(Object o) {
		_xmlPersistence.save((Identiable)o);
	}

	public void edit(Object o) {
		_xmlPersistence.edit((Identiable)o);
	}

	public void delete(Object o) {
		_xmlPersistence.delete((Identiable)o);
	}

	public Object get(Object o){
		return _xmlPersistence.get((Identiable)o);
	}

	public Collection<Identiable> getAll() {
		return _xmlPersistence.getAll();
	}
}
