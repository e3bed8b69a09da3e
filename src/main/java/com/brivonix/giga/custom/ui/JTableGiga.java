package com.brivonix.giga.custom.ui;

import com.brivonix.giga.custom.ui.render.GigaContantsUI;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;

/**
 * Read-only single-selection table over a JTableModelGiga. Subclasses set up their action
 * columns in initActionColumns, which the constructor calls last.
 */
public abstract class JTableGiga extends JTable {

	private static final long serialVersionUID = 1L;

	public JTableGiga(JTableModelGiga model) {
		super(model);
		setFont(GigaContantsUI.FONT);
		getTableHeader().setFont(GigaContantsUI.FONT);
		setRowHeight(22);
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		getTableHeader().setReorderingAllowed(false);
		// Called from this constructor, before subclass fields are initialised, so
		// initActionColumns must not rely on them.
		initActionColumns();
	}

	public JTableModelGiga getTableModel() {
		// Fails with ClassCastException if setModel was later given another model type.
		return (JTableModelGiga) getModel();
	}

	protected abstract void initActionColumns();
}
