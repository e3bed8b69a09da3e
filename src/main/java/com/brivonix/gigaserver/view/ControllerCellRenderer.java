/*
 * Draws every cell of the controller table with this one JLabel, setting a per-column tooltip and
 * the cell text. Columns 5 to 7 also get a centred icon loaded from an image file. In the action
 * column, the icon and tooltip switch between start and stop according to the connection status of
 * the dispatcher in that row. The dispatcher list is looked up by row index, so it must be in the
 * same order as the table model's rows.
 */
package com.brivonix.gigaserver.view;

import com.brivonix.gigaserver.communication.controllers.DispatcherStatus;
import com.brivonix.gigautil.util.BundleUtil;

import java.awt.Component;
import java.awt.Font;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

public class ControllerCellRenderer extends JLabel implements TableCellRenderer {

	private static final long serialVersionUID = -7489826286650891975L;
	/**
	 * Indexed by the row number passed in, so it must match the model's list.
	 */
	private List<DispatcherStatus> _dispatchers = null;
	private Font _font = new Font("Tahoma", Font.PLAIN, 13);
	/**
	 * Indexed by column, so its eight entries must follow ControllerTableModel's column order.
	 */
	private final String[] _tooltipText = new String[] {
	BundleUtil.getString("ipass.label.controller.id.tooltip"), 
	BundleUtil.getString("ipass.label.controller.name.tooltip"), 
	BundleUtil.getString("ipass.label.controller.address.tooltip"),
	BundleUtil.getString("ipass.label.controller.type.tooltip"), 
	BundleUtil.getString("ipass.label.controller.status.tooltip"),
	BundleUtil.getString("ipass.label.controller.action.start.tooltip"), 
	BundleUtil.getString("ipass.label.controller.config.tooltip"), 
	BundleUtil.getString("ipass.label.controller.bootloader.tooltip") };

	public ControllerCellRenderer(List<DispatcherStatus> dispatchers) {
		_dispatchers = dispatchers;
	}

	/**
	 * Fixed column numbers that ControllerTable compares against the clicked column.
	 */
	public int getActionColumn() {
		return 5;
	}

	public int getConfigColumn() {
		return 6;
	}

	public int getBootLoaderColumn() {
		return 7;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {		
		// Guards against a column beyond the eight tooltips.
		if (column < _tooltipText.length) {
			setToolTipText(_tooltipText[column]);
		}	
		
		if (column == getActionColumn()) {
			String path = "images/play_24x24.png";

			// 1 = online, 3 = out of sync
			if (_dispatchers.get(row).getConnectionStatus() == 1 || _dispatchers.get(row).getConnectionStatus() == 3) 
			{
				path = "images/stop_24x24.png";
				// Replaces the start tooltip set just above.
				setToolTipText( BundleUtil.getString("ipass.label.controller.action.stop.tooltip"));
			}					

			// ImageIcon(String) loads the image from a file path relative to the working
			// directory.
			setIcon(new ImageIcon(path));
			this.setHorizontalAlignment(SwingConstants.CENTER);
		} 
		else if (column == getConfigColumn()) 
		{
			setIcon(new ImageIcon("images/properties_24x24.png"));
			this.setHorizontalAlignment(SwingConstants.CENTER);
		} 
		else if (column == getBootLoaderColumn()) 
		{
			setIcon(new ImageIcon("images/boot_loader_24x24.png"));
			this.setHorizontalAlignment(SwingConstants.CENTER);
		}
			
		// Columns 6 and 7 get null from the model and column 5 gets "", so all three show only
		// their icon.
		this.setText(value == null ? "" : value.toString()); 

		return this;
	}

	public void setList(List<DispatcherStatus> dispatchers) 
	{
		_dispatchers = dispatchers;
	}
	
	/**
	 * Always returns the fixed Tahoma 13 font, whatever setFont was given.
	 */
	@Override
	public Font getFont() 
	{
		return _font;
	}
}
