package com.brivonix.giga.dao.util;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * Reads JPA annotations of one entity class once, at construction, and keeps the table name, the
 * sequence name and the column-to-accessor-suffix maps for keys and for the other fields.
 */
public class AnnotationUtil {

	/**
	 * NA TABLE onde o Nome da TABELA será armazenado
	 */
	private String tableName 		= null;

	private String methodEmbeddable	= null;

	private String sequence			= null;

	/**
	 * Mapeamentos dos PKs
	 */
	private HashMap<String, String> mapPks 	= new HashMap<String, String>();

	/**
	 * Mapeamentos dos outros campos
	 */
	private HashMap<String, String> mapFields = new HashMap<String, String>();

	/**
	 * Classe atualmente a ser lida
	 */
	private Class classUsed = null;

	/**
	 * Construtor onde já será identificado o Nome da Table ou utilizado o default, e o
	 * mapeamento dos Pks e Fields
	 * @param classUsed
	 */
	public AnnotationUtil(Class classUsed){
		this.classUsed = classUsed;

		Annotation annotation = classUsed.getAnnotation(Table.class);
        if(annotation != null){
            this.tableName = ((Table)annotation).name();
        }

        // A missing or empty Table name falls back to the full class name in lower case, package
        // included, e.g. com.x.Foo gives "com.x.foo".
        if(this.tableName == null || this.tableName.isEmpty()){
        	this.tableName = classUsed.getName().toLowerCase();
        }

        managerFieldsAnnotations(classUsed);
	}

	/**
	 * Identifica e mapeia os field e pk da classe desejada de acordo com a classe passada no construtor
	 * @param classUsed
	 */
	private void managerFieldsAnnotations(Class classUsed){
		Field[] fields = classUsed.getDeclaredFields();
		for(int x = 0; x < fields.length; x++ ){
			// Only declared fields of this class are read, so superclass fields are never mapped.
			if(fields[x].isAnnotationPresent(Id.class) || fields[x].isAnnotationPresent(EmbeddedId.class)){
				if(fields[x].isAnnotationPresent(SequenceGenerator.class)){
					// If several key fields carry SequenceGenerator, the last one read wins.
					this.sequence = fields[x].getAnnotation(SequenceGenerator.class).name();
				}
				buildKeys(fields[x]);
			}
			else{
				buildField(fields[x], this.mapFields);
			}
		}
	}

	/**
	 * Mapeando Pk identificado individualmente ou no objeto Embeddable (isso só funciona
	 * se existir APENAS UM Embeddable por classes)
	 * @param field
	 */
	private void buildKeys(Field field){
		// EmbeddedId branch: the embedded type's fields become the keys, and each such field
		// overwrites methodEmbeddable.
		if(!field.isAnnotationPresent(Id.class)){
			this.methodEmbeddable = buildNameMethod(field.getName());
			Field[] embeddedFields = field.getType().getDeclaredFields();
			for(int i = 0; i < embeddedFields.length; i++){
				// Fields whose modifiers are exactly private static final are skipped. this$0 is the hidden
				// outer reference of an inner class.
				if(embeddedFields[i].getModifiers() != (Modifier.PRIVATE | Modifier.STATIC | Modifier.FINAL) && !embeddedFields[i].getName().equalsIgnoreCase("this$0")){
					buildField(embeddedFields[i], this.mapPks);
				}
			}
		}
		else{
			buildField(field, this.mapPks);
		}
	}

	/**
	 * Mapeando Field
	 * @param field
	 * @param map
	 */
	private void buildField(Field field, HashMap<String, String> map){
		// Static and synthetic fields, such as constants or an inner class's outer reference, are
		// no columns.
		if(!field.getName().equalsIgnoreCase("serialVersionUID") && !Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()){
			// A non-empty Column name becomes the map key even when the field is also Transient.
			if(field.getAnnotation(Column.class) != null && !field.getAnnotation(Column.class).name().isEmpty()){
				map.put(field.getAnnotation(Column.class).name(), buildNameMethod(field.getName()));
			}
			else if(!field.isAnnotationPresent(Transient.class)){
				// Without a Column name the Java field name is the key; a later duplicate key
				// replaces the earlier entry.
				map.put(field.getName(), buildNameMethod(field.getName()));
			}
		}
	}

	/**
	 * Coloca a primeira letra do nome em maiúscula
	 * @param name
	 * @return
	 */
	private String buildNameMethod(String name){
		// An empty name throws here; "id" becomes "Id".
		String ret = name.substring(0, 1).toUpperCase();
		ret += name.substring(1, name.length());
		return ret;
	}

	/**
	 * Transforma um Mapeamento em um ArrayList
	 * @param map
	 * @return
	 */
	private List<String> getListByMap(HashMap<String, String> map){
		List<String> ret = new ArrayList<String>();
		// The order follows HashMap iteration, not field declaration order, so pks and fields
		// lists may not line up across calls.
		for(Iterator<String> it = map.keySet().iterator();it.hasNext();){
			ret.add(it.next());
		}
		return ret;
	}

	/**
	 * Transforma um ArrayList em um Array
	 * @param list
	 * @return
	 */
	private String[] getVetByList(List<String> list){
		String[] ret = new String[list.size()];
		int i = 0;
		for(Iterator<String> it = list.iterator();it.hasNext();i++){
			ret[i] = it.next();
		}
		return ret;
	}

	public String getTableName() {
		return tableName;
	}

	public Class getClassUsed() {
		return classUsed;
	}

	public String getMethodEmbeddable() {
		return methodEmbeddable;
	}

	/**
	 * Returns the live map, so changes made by the caller affect this instance.
	 */
	public HashMap<String, String> getMapPks() {
		return mapPks;
	}

	public HashMap<String, String> getMapFields() {
		return mapFields;
	}

	public List<String> getPks() {
		return getListByMap(this.mapPks);
	}

	public List<String> getFields() {
		return getListByMap(this.mapFields);
	}

	public String[] getVetPks(){
		return getVetByList(getListByMap(mapPks));
	}

	public String[] getVetFields(){
		return getVetByList(getListByMap(mapFields));
	}

	/**
	 * Irá buscar o mapeamento do Field passado
	 * @param field
	 * @return
	 */
	public String getMethodByField(String field){
		// Non-key fields are checked first, so a column name present in both maps resolves to the
		// non-key mapping.
		String ret = this.mapFields.get(field);
		if(ret == null){
			ret = this.mapPks.get(field);
		}
		return ret;
	}

	public String getSequence() {
		return sequence;
	}
}
