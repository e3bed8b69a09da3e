/*
 * Generic base DAO that maps value objects to a table by reflection, using an AnnotationUtil built
 * from the subclass's getClassType. The public create, delete, update, list and search methods
 * first call start. start refreshes the util when needed and pushes the table name, field list and
 * primary keys into the inherited AbstractDAO state before delegating to the superclass. The hooks
 * getFieldValue, getValueFromResultSet and getPropertyToField turn column names into accessor
 * suffixes through the util's maps and invoke get or set plus that suffix. A property that is not
 * found directly is reached through an embeddable object. The hooks read annotationUtil, which
 * stays null until start has run on this instance.
 */
package com.brivonix.giga.dao.impl;

import com.brivonix.giga.dao.AbstractDAO;
import com.brivonix.giga.dao.exception.AnnotationDAOException;
import com.brivonix.giga.dao.exception.DAOException;
import com.brivonix.giga.dao.util.AnnotationUtil;
import com.brivonix.gigautil.enumerator.ControllerModelEnum;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.vo.Controller;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public abstract class AnnotationDAO extends AbstractDAO{
	
	/**
	 * Cached per instance and replaced when start sees a null object or an object of another
	 * class; null before the first start.
	 */
	private AnnotationUtil annotationUtil = null;
	
	private final static String GET = "get";
	private final static String SET = "set";
	
	
	protected AnnotationUtil getAnnotationUtil() {
		return annotationUtil;
	}	
	
	/**
	 * Each subclass returns its annotated value-object class; start always builds the util from
	 * this class.
	 */
	protected abstract Class getClassType();

	@Override
	protected Object getFieldValue(Object vo, String field, boolean isFilter) throws DAOException {
		Object ret = null;
		if(field != null && vo != null) {
			String method = annotationUtil.getMethodByField(field);
			try {
				ret = invokeGetsMethod(vo, method);
			} catch (AnnotationDAOException e) {
				Log.LOGGER.error("Exception: "+e.getMessage(), e);
			} catch (IllegalArgumentException e) {
				Log.LOGGER.error("Exception: "+e.getMessage(), e);
			}
		}		
		return ret;
	}
	
	@Override
	protected Object getValueFromResultSet(ResultSet result) throws DAOException, SQLException {
		Object obj = null;
		try {			
			obj = annotationUtil.getClassUsed().newInstance();
			HashMap<String, String> mapFields = annotationUtil.getMapFields();
			HashMap<String, String> mapPks = annotationUtil.getMapPks();
			
			Iterator<String> iterator = mapFields.keySet().iterator();
			while(iterator.hasNext()) {
				String field = iterator.next();
				invokeSetsMethod(obj, mapFields.get(field), result.getObject(field));
			}
			
			Iterator<String> pksIterator = mapPks.keySet().iterator();
			while(pksIterator.hasNext()) {
				String field = pksIterator.next();
				invokeSetsMethod(obj, mapPks.get(field), result.getObject(field));
			}
			
		} catch (InstantiationException e) {
			Log.LOGGER.error("Exception: "+e.getMessage(), e);
		} catch (IllegalAccessException e) {
			Log.LOGGER.error("Exception: "+e.getMessage(), e);
		} catch (AnnotationDAOException e) {
			Log.LOGGER.error("Exception: "+e.getMessage(), e);
		}
		
		return obj;
	}

	@Override
	public Properties getPropertyToField(Object vo) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		Properties props = new Properties();
		if(vo!=null) {
			setPropertyByMap(annotationUtil.getMapFields(), props, vo);
			setPropertyByMap(annotationUtil.getMapPks(), props, vo);	
		}
		return props;
	}

	@Override
	public Object create(Object vo) throws DAOException {
		this.start(vo);
		// With a sequence configured, the next value is fetched and written through the setter of
		// the first primary key before the insert. The insert and the returned vo therefore carry
		// the generated key. Only getPks index 0 receives it.
		String sequence = annotationUtil.getSequence();
		if(sequence != null && !sequence.isEmpty()) {
			Object value = super.nextVal(sequence);
			try {
				String method = annotationUtil.getMapPks().get(annotationUtil.getPks().get(0));
				invokeSetsMethod(vo, method, value);
			} catch (AnnotationDAOException e) {
				Log.LOGGER.error("Exception: "+e.getMessage(), e);
				throw new DAOException(e);
			}
		}		
		super.create(vo);
		return vo;
	}

	@Override
	public void delete(Object vo) throws DAOException {
		// Runs before delegating so the table, field and key state matches vo's class.
		this.start(vo);
		super.delete(vo);
	}

	@Override
	public void update(Object vo) throws DAOException {
		this.start(vo);
		super.update(vo);
	}

	@Override
	public List list(Object filter) throws DAOException {
		this.start(filter);
		return super.list(filter);
	}
	
	@Override
	public List search(Object filter) throws DAOException {
		this.start(filter);
		return super.search(filter);
	}

	public void start(Object obj) {
		// The util is rebuilt when none exists, when obj is null, or when obj's class name differs
		// case-insensitively from the cached one. The rebuild always uses getClassType. For
		// example, AlarmDAO.start(new Card()) builds the util for Alarm again, and so does every
		// later call with a Card.
		if(annotationUtil == null || obj == null ||
				!obj.getClass().getName().equalsIgnoreCase(annotationUtil.getClassUsed().getName())) {
			annotationUtil = new AnnotationUtil(getClassType());
		}
		
		// Pushed on every call, even when the util is reused, because the superclass operations
		// read this shared state.
		this.setTable(annotationUtil.getTableName());
		this.setFields(annotationUtil.getVetFields());
		this.setPrimaryKey(annotationUtil.getVetPks());
	}

	protected void setPropertyByMap(HashMap<String, String> map, Properties props, Object vo) {
		Object val = null;
		try {
			// An exception ends the loop, and props keeps only the keys added before it.
			Iterator<String> iterator = map.keySet().iterator();
			while(iterator.hasNext()) {
				val = null;
				String key = iterator.next();
				val = invokeGetsMethod(vo, map.get(key));
				if(val != null) {
					props.put(key, val);
				}
			}
		} catch (AnnotationDAOException e) {
			Log.LOGGER.error("Exception: "+e.getMessage(), e);
		} catch (IllegalArgumentException e) {
			Log.LOGGER.error("Exception: "+e.getMessage(), e);
		}
	}

	/**
	 * Looks for a public method named exactly get plus the suffix, for example "Name" gives
	 * getName, and takes the first match. If none exists and an embeddable is set, it calls the
	 * embeddable getter on vo and looks up the getter on the returned object. A missing getter
	 * with no embeddable leaves getter null, and the NullPointerException is wrapped like the
	 * other errors.
	 */
	private Object invokeGetsMethod(Object vo, String method) throws AnnotationDAOException {
		Object ret = null;
		Method getter= null;
		Method[] methods = vo.getClass().getMethods();
		try{
			for(int i = 0; i < methods.length; i++){
				if (methods[i].getName().equals(GET+method)){
					getter = methods[i];
					// Jumping i to the end stops the scan at the first match.
					i = methods.length;
				}
			}

			if(annotationUtil.getMethodEmbeddable() != null && getter == null) {
				getter = vo.getClass().getMethod(GET+annotationUtil.getMethodEmbeddable());
				ret = getter.invoke(vo);
				vo = ret;
				getter = ret.getClass().getMethod(GET+method);
			}

			ret = getter.invoke(vo);
			return ret;
		}catch (SecurityException e) {
			Log.LOGGER.error("Exception: "+e.getMessage(), e);
			throw new AnnotationDAOException(e.getMessage());
		} catch (NoSuchMethodException e) {
			Log.LOGGER.error("Exception: "+e.getMessage(), e);
			throw new AnnotationDAOException(e.getMessage());
		} catch (IllegalArgumentException e) {
			Log.LOGGER.error("Exception: "+e.getMessage(), e);
			throw new AnnotationDAOException(e.getMessage());
		} catch (IllegalAccessException e) {
			Log.LOGGER.error("Exception: "+e.getMessage(), e);
			throw new AnnotationDAOException(e.getMessage());
		} catch (InvocationTargetException e) {
			Log.LOGGER.error("Exception: "+e.getMessage(), e);
			throw new AnnotationDAOException(e.getMessage());
		} catch (NullPointerException e) {
			Log.LOGGER.error("Null Pointer Method: "+ method);
			throw new AnnotationDAOException(e.getMessage());
		}
	}

	/**
	 * Finds the first public method named set plus the suffix, regardless of its parameter type.
	 * Otherwise it reads the embedded object, finds set plus the suffix among that object's
	 * declared methods and calls it with value. The object is then written back through set plus
	 * the embeddable name, whose parameter type must equal the embedded object's runtime class.
	 */
	private void invokeSetsMethod(Object vo, String method, Object value) throws AnnotationDAOException {
		Method setter= null;
		Object pk = null;
		Method[] methods = vo.getClass().getMethods();
		try{
			for(int i = 0; i < methods.length; i++){
				if (methods[i].getName().equals(SET+method)){
					setter = methods[i];
					i = methods.length;
				}
			}
			
			if(annotationUtil.getMethodEmbeddable() != null && setter == null) {
				setter = vo.getClass().getMethod(GET+annotationUtil.getMethodEmbeddable());
				pk = setter.invoke(vo);
				methods = pk.getClass().getDeclaredMethods();
				for(int i = 0; i < methods.length; i++){
					if (methods[i].getName().equals(SET+method)){
						setter = methods[i];
						i = methods.length;
					}
				}
				setter.invoke(pk, value);
				setter = vo.getClass().getMethod(SET+annotationUtil.getMethodEmbeddable(), pk.getClass());
				setter.invoke(vo, pk);
			}else{
				// value is passed unconverted; if its type does not fit the setter parameter, the
				// IllegalArgumentException is wrapped in AnnotationDAOException.
				setter.invoke(vo, value);
			}
		
		}catch (SecurityException e) {
			Log.LOGGER.error("Exception: "+e.getMessage(), e);
			throw new AnnotationDAOException(e.getMessage());
		} catch (NoSuchMethodException e) {
			Log.LOGGER.error("Exception: "+e.getMessage(), e);
			throw new AnnotationDAOException(e.getMessage());
		} catch (IllegalArgumentException e) {
			Log.LOGGER.error("Exception: "+e.getMessage(), e);
			throw new AnnotationDAOException(e.getMessage());
		} catch (IllegalAccessException e) {
			Log.LOGGER.error("Exception: "+e.getMessage(), e);
			throw new AnnotationDAOException(e.getMessage());
		} catch (InvocationTargetException e) {
			Log.LOGGER.error("Exception: "+e.getMessage(), e);
			throw new AnnotationDAOException(e.getMessage());
		}
	}
	
	
	/**
	 * Inserts controllers numbered 99 to 400, which is 302 rows, with ipPort 5099 to 5400. Each
	 * failure is printed, and the loop goes on.
	 */
	public static void main(String[] args) {
		AnnotationDAO dao = new ControllerDAO();
		
		for (int i = 99; i <= 400; i++) {
			Controller controller = new Controller();
			controller.setNumberController(i);
			controller.setDns("localhost");
			controller.setReader(false);
			controller.setIpPort(5000 + i);
			controller.setName("controller" + i);
			controller.setModel(ControllerModelEnum.MIFARE.getValue().intValue());
			try {
				dao.create(controller);
			} catch (DAOException e) {
				e.printStackTrace();
			}
		}
		
		
	}
	
	
}
