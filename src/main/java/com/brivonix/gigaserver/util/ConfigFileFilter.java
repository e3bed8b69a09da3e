/*
 * A Swing file-chooser filter that accepts directories, so the user can browse, and files whose
 * names contain ".conf". Its description comes from the message bundle.
 */
package com.brivonix.gigaserver.util;

import com.brivonix.gigautil.util.BundleUtil;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Filter the files to select only the .conf file type.
 */
public class ConfigFileFilter extends FileFilter{

    
    public ConfigFileFilter(){
    	super();
    }
    
    @Override
    public boolean accept(File f){
    	
        // Uses contains rather than endsWith, so "app.conf.bak" also passes. A null file is
        // rejected.
        if (f!= null && (f.getName().contains(".conf") || f.isDirectory())){
            return true;
        }
        else{
        	return false;
        }
    }
    
    public String getDescription(){
        return BundleUtil.getMsg("ipass.filefilter.controllerconfig");
    }

}
