package com.brivonix.giga.custom.ui;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Table model with one row per object of a list; subclasses map an object to its cells.
 */
public abstract class JTableModelGiga extends AbstractTableModel {

	private static final long serialVersionUID = 1L;

	private List<Object> _list = new ArrayList<Object>();
	/**
	 * Stays 0 until setColumnCount is called, so the table starts with no columns.
	 */
	private int _columnCount = 0;

	public List<Object> getList() {
		return _list;
	}

	/**
	 * Stores the caller's list itself. Later changes to it need another fire to show. Null breaks
	 * getRowCount.
	 */
	public void setList(List<Object> list) {
		_list = list;
		fireTableDataChanged();
	}

	/**
	 * JTable rebuilds its columns, dropping the widths and renderers set on them.
	 */
	public void setColumnCount(int columnCount) {
		_columnCount = columnCount;
		fireTableStructureChanged();
	}

	public int getRowCount() {
		return _list.size();
	}

	public int getColumnCount() {
		return _columnCount;
	}

	public abstract void addVo(Object vo);

	public abstract Object getVo(int row);
}
