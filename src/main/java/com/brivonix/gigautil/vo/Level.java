package com.brivonix.gigautil.vo;

import java.io.Serializable;
import java.util.ArrayList;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * An operator access level (table levels) with the functions it grants.
 */
@Table(name = "levels")
public class Level implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@SequenceGenerator(name = "levels_seq")
	@Column(name = "level_id")
	private Integer levelId;

	@Column(name = "name")
	private String name;

	/**
	 * Holds the FunctionsLevels subclass, which carries each granted Function. Not a column of
	 * levels, and declared as ArrayList, not List.
	 */
	@Transient
	private ArrayList<FunctionsLevels> functionsLevel;

	public Integer getLevelId() {
		return levelId;
	}

	/**
	 * Any Number narrows to int; null stays null.
	 */
	public void setLevelId(Number levelId) {
		this.levelId = levelId == null ? null : levelId.intValue();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ArrayList<FunctionsLevels> getFunctionsLevel() {
		return functionsLevel;
	}

	public void setFunctionsLevel(ArrayList<FunctionsLevels> functionsLevel) {
		this.functionsLevel = functionsLevel;
	}
}
