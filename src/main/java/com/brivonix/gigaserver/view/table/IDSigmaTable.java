/*
 * Table that shows sigma IDs and names from an IDSigmaTableModel, with a narrow first column and a
 * wide second one; getList reads the rows through getTableModel, which builds a default model when
 * none is set.
 */
package com.brivonix.gigaserver.view.table;

import com.brivonix.giga.custom.ui.JTableGiga;

import java.util.List;

public class IDSigmaTable extends JTableGiga {

	private static final long serialVersionUID = 196755601595714728L;
	
	private IDSigmaTableModel _tableModel;

	public IDSigmaTable(IDSigmaTableModel model){
		super(model);
		_tableModel = model;
		initialize();
	}

	private void initialize(){
		getColumnModel().getColumn(0).setPreferredWidth(10);
		getColumnModel().getColumn(1).setPreferredWidth(250);
	}

	/**
	 * This table has no action columns.
	 */
	protected void initActionColumns() {

	}
	
	@Override
	public IDSigmaTableModel getTableModel() {
		// The field is still null if this runs from the superclass constructor, before this
		// constructor assigns it; a new model, which scans all dispatchers, is then built.
		if(_tableModel == null){
			_tableModel = new IDSigmaTableModel();
		}
		return _tableModel;
	}
	
	public List<Object> getList(){
		return getTableModel().getList();
	}
	
}
