/*
 * Keeps Identiable entities in an XStream XmlMap keyed by id, with a FilePersistenceStrategy
 * storing the entries in a directory. The constructor ensures the directory exists, creating it
 * when missing, and then builds the map. If creation fails or an exception is thrown, only an
 * error is logged and _xmlMap stays null. Every other method needs that map, so construction must
 * have succeeded first.
 */
package com.brivonix.gigaserver.persistence;

import com.brivonix.gigaserver.interfaces.XMLPersistenceInterface;
import com.brivonix.gigautil.interfaces.Identiable;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.vo.User;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.persistence.FilePersistenceStrategy;
import com.thoughtworks.xstream.persistence.PersistenceStrategy;
import com.thoughtworks.xstream.persistence.XmlMap;

import java.io.File;
import java.util.Collection;

public class XMLPersistenceImplementor  implements XMLPersistenceInterface {

	private XmlMap _xmlMap = null;
	
    public XMLPersistenceImplementor(String path) {
	    try {
	    	File filePersited = new File(path);
	    
	    	if(!filePersited.exists()) {
	    		// mkdir creates only the last path element, so it returns false when a parent
	    		// directory is missing.
	    		if(filePersited.mkdir()) {
	    			init(filePersited);
	    		}else {
	    			Log.LOGGER.error("The Folder To Persist Users into XML Doesn't Exists and it's impossible to create.");
	    		}
	    	}else {
	    		init(filePersited);
	    	}
	    	
        } catch (Exception e) {
        	Log.LOGGER.error("Error When Init the XML Persistence Class.\nException: "+e.getMessage());
        } 
    }
    
    private void init(File dir) {
    	XStream xstream = new XStream(new DomDriver());
    	// Registers User's XStream annotations and lets XStream's security framework deserialize
    	// User, so entries of other types may be rejected when read back.
    	xstream.processAnnotations(User.class);
    	xstream.allowTypes(new Class[] { User.class });
    	PersistenceStrategy strategy = new FilePersistenceStrategy(dir, xstream);
		this._xmlMap = new XmlMap(strategy);
    }

	@Override
    public void delete(Identiable entity) {
		_xmlMap.remove(entity.getId());
    }

	@Override
    public void edit(Identiable entity) {
		// Same put as save, so editing an id not yet stored adds it, and saving an existing id
		// replaces it.
		_xmlMap.put(entity.getId(), entity);
    }
	
	@Override
    public void save(Identiable entity) {
		_xmlMap.put(entity.getId(), entity);
    }
	
	@SuppressWarnings("unchecked")
    @Override
    public Identiable get(Identiable entity) {
	    // Yields null when no entry exists for the id.
	    return (Identiable)_xmlMap.get(entity.getId());
    }

	@Override
    public Collection<Identiable> getAll() {
	    return _xmlMap.values();
    }

}
