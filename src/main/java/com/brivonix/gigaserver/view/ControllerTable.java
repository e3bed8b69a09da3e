/*
 * Swing table listing the dispatchers from SocketContainer, backed by ControllerTableModel and
 * drawn by ControllerCellRenderer. A mouse listener acts on the selected cell of the three icon
 * columns. The action column stops an online or out-of-sync dispatcher and starts any other. The
 * config column reads the controller's settings on a worker thread and opens ControllerConfDialog.
 * The boot-loader column sends a command after confirmation. Start and stop are reported to
 * MainPanel through addControllerMsg. updateControllerList swaps the list held by both the table
 * and the model.
 */
package com.brivonix.gigaserver.view;

import com.brivonix.gigaserver.business.commands.BootLoaderBI;
import com.brivonix.gigaserver.business.commands.ControllerConfigBI;
import com.brivonix.gigaserver.communication.controllers.DispatcherStatus;
import com.brivonix.gigaserver.communication.controllers.SocketContainer;
import com.brivonix.gigaserver.exception.CommandPayloadException;
import com.brivonix.gigautil.util.BundleUtil;
import com.brivonix.gigautil.util.Log;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class ControllerTable extends JTable {

	private static final long serialVersionUID = -9163972082422337744L;
	private ControllerTableModel _tableModel = null;
	private ControllerCellRenderer _cellRenderer = null;
	private List<DispatcherStatus> _dispatchers;
	/**
	 * Owner of every dialog and sink for start/stop messages.
	 */
	private MainPanel _parent;

	public ControllerTable(MainPanel mainPanel) {
		_parent = mainPanel;
		init();
	}

	private void init() 
	{
		setEnabled(false);
		// The first getTableModel call loads the dispatchers; it must come before sizing the
		// columns, which come from the model's eight columns.
		setModel(getTableModel());
		
		// Eight widths in model column order; getColumn throws if the model has fewer columns.
		int i = 0;
		getColumnModel().getColumn(i++).setPreferredWidth(50);
		getColumnModel().getColumn(i++).setPreferredWidth(130);
		getColumnModel().getColumn(i++).setPreferredWidth(120);
		getColumnModel().getColumn(i++).setPreferredWidth(95);
		getColumnModel().getColumn(i++).setPreferredWidth(135);
		getColumnModel().getColumn(i++).setPreferredWidth(100);
		getColumnModel().getColumn(i++).setPreferredWidth(135);
		getColumnModel().getColumn(i++).setPreferredWidth(130);

		this.setRowHeight(28);
		
		getTableHeader().setFont(new Font("Tahoma", Font.PLAIN, 13));
		getTableHeader().setReorderingAllowed(false);
		
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {
				// Uses the table's current selection as the clicked cell; the row index goes
				// straight to the model, so no sorting or filtering may be installed.
				int column = ((JTable) event.getSource()).getSelectedColumn();
				int row = ((JTable) event.getSource()).getSelectedRow();

				// -1 means nothing is selected, so the click is ignored.
				if (row != -1) {
					DispatcherStatus vo = (DispatcherStatus) getTableModel().getVo(row);

					// A fresh renderer is built here only to read the fixed column numbers.
					if (getControllerCellRenderer().getActionColumn() == column) // Start/stop
					{
						// 1 = online, 3 = out of sync
						if (vo != null && vo.getConnectionStatus() == 1 || vo.getConnectionStatus() == 3) 
						{
							// Status 1 or 3 stops the dispatcher; every other status takes the
							// start branch.
							SocketContainer.getInstance().stopDispatcher(vo.getController().getControllerId().intValue(), false);

							_parent.addControllerMsg(BundleUtil.getMsg("ipass.controller.user.stop",
									new Object[] { vo.getController().getIp(), vo.getController().getIpPort() }));
						} 
						else 
						{
							// Starting needs the server connection; without it only an error
							// dialog is shown.
							if (!SocketContainer.getInstance().isServerConnected()) 
							{
								JOptionPane.showMessageDialog(_parent, BundleUtil.getMsg("ipass.controller.init.error"), BundleUtil.getMsg("ipass.title.error"), JOptionPane.ERROR_MESSAGE);
							} 
							else 
							{
								SocketContainer.getInstance().startDispatcher(vo.getController().getControllerId().intValue());

								_parent.addControllerMsg(BundleUtil.getMsg("ipass.controller.user.start", new Object[] { vo.getController().getIp(), vo.getController().getIpPort() }));
							}
						}
					} 
					else if (getControllerCellRenderer().getConfigColumn() == column) // Config 
					{
						// Opening the configuration needs both the server connection and a live
						// dispatcher for this row.
						if (SocketContainer.getInstance().isServerConnected()) {
							if (vo.getDispatcher() != null) 
							{
								// Read on a thread of its own: the controller may take up to 30 s
								// to answer, and the window must keep painting meanwhile.
								new Thread(new Runnable() {
									@Override
									public void run() {
										// The cursor is changed from this worker thread, not the
										// event thread.
										setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

										ControllerConfigBI configBI = new ControllerConfigBI(vo);

										// wait needs the monitor of configBI, and any notify from
										// another thread must also hold it, so a reply cannot be
										// signalled before the wait has started.
										synchronized (configBI) 
										{
											configBI.retrieveSettings(vo.getController().getModel().intValue());

											try 
											{
												// Returns on notify or after 30000 ms without saying
												// which, so the settings are checked next: null
												// means no answer arrived in time.
												configBI.wait(30000L);
										
												if (configBI.getSettings() != null)
												{
													ControllerConfDialog confDialog = new ControllerConfDialog(configBI);
													int model = vo.getController().getModel().intValue();
					
													confDialog.loadDisabled(model);
													confDialog.loadDeafaultFields();
													confDialog.setModifiedValues(configBI.getSettings());										
													// Restored before the dialog is shown, so the wait
													// cursor is not left on while it is open.
													setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
													confDialog.setVisible(true);
												}
												else
												{
													JOptionPane.showMessageDialog(_parent, BundleUtil.getMsg("ipass.controller.config.error"), BundleUtil.getMsg("ipass.title.error"), JOptionPane.ERROR_MESSAGE);
												}
											}
											catch(InterruptedException e)
											{
												JOptionPane.showMessageDialog(_parent, BundleUtil.getMsg("ipass.controller.config.error"), BundleUtil.getMsg("ipass.title.error"), JOptionPane.ERROR_MESSAGE);
												JOptionPane.showMessageDialog(_parent, BundleUtil.getMsg("ipass.controller.command.bootLoader.exception"), BundleUtil.getString("ipass.title.error"), JOptionPane.ERROR_MESSAGE);
												Log.LOGGER.error("Exception: " + e.getMessage(), e);
											}								
										}

										// Reached on every path, including after the error
										// dialogs.
										setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
									}
								}).start();
							} 
							else 
							{
								JOptionPane.showMessageDialog(_parent, BundleUtil.getMsg("ipass.controller.com.error"), BundleUtil.getMsg("ipass.title.error"), JOptionPane.ERROR_MESSAGE);
							}
						} 
						else 
						{
							JOptionPane.showMessageDialog(_parent, BundleUtil.getMsg("ipass.controller.init.config.error"), BundleUtil.getMsg("ipass.title.error"), JOptionPane.ERROR_MESSAGE);
						}
					}
					else if (getControllerCellRenderer().getBootLoaderColumn() == column) // BootLoader
					{
						// Unlike the config branch, this runs on the event thread, so the window
						// waits while the command is sent.
						if (vo.getDispatcher() != null) 
						{
							setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
							
							// The confirmation appears while the wait cursor is already set.
							int option = JOptionPane.showConfirmDialog(_parent, BundleUtil.getMsg("ipass.msg.bootLoader.confirm"), BundleUtil.getString("ipass.title.confirm"), JOptionPane.YES_NO_OPTION);
							
							if (option == JOptionPane.YES_OPTION)
							{
								BootLoaderBI bootLoaderBI = new BootLoaderBI();
								
								try
								{
									// True shows success; false or a CommandPayloadException shows
									// the same error dialog.
									if (bootLoaderBI.sendBootLoaderCommand(vo))
									{
										JOptionPane.showMessageDialog(_parent, BundleUtil.getMsg("ipass.controller.command.bootLoader.sent"), BundleUtil.getString("ipass.title.success"), JOptionPane.INFORMATION_MESSAGE);
									}
									else
									{
										JOptionPane.showMessageDialog(_parent, BundleUtil.getMsg("ipass.controller.command.bootLoader.exception"), BundleUtil.getString("ipass.title.error"), JOptionPane.ERROR_MESSAGE);
									}
								}
								catch(CommandPayloadException e)
								{
									JOptionPane.showMessageDialog(_parent, BundleUtil.getMsg("ipass.controller.command.bootLoader.exception"), BundleUtil.getString("ipass.title.error"), JOptionPane.ERROR_MESSAGE);
									Log.LOGGER.error("Exception: " + e.getMessage(), e);
								}						
							}
	
							setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
						} 
						else 
						{
							JOptionPane.showMessageDialog(_parent, BundleUtil.getMsg("ipass.controller.com.error"), BundleUtil.getString("ipass.title.error"), JOptionPane.ERROR_MESSAGE);
						}						
					}
				}
			}
		});
	}

	public ControllerTableModel getTableModel() 
	{
		// Created once; the first call also stores the dispatcher list shared with the renderers.
		if (_tableModel == null) 
		{
			_dispatchers = SocketContainer.getInstance().getAllDispatchers();
			_tableModel = new ControllerTableModel(_dispatchers);
		}

		return _tableModel;
	}

	@Override
	public TableCellRenderer getCellRenderer(int row, int column) 
	{
		// A new renderer per cell, so an icon or alignment set for one cell never carries over to
		// another.
		_cellRenderer = new ControllerCellRenderer(_dispatchers);

		return _cellRenderer;
	}

	private ControllerCellRenderer getControllerCellRenderer() 
	{
		_cellRenderer = new ControllerCellRenderer(_dispatchers);

		return _cellRenderer;
	}

	/**
	 * Both references are replaced so renderer row lookups stay in step with the model; the model
	 * exists from the constructor onward.
	 */
	public void updateControllerList(List<DispatcherStatus> dispatchers) 
	{
		_dispatchers = dispatchers;
		_tableModel.setList(dispatchers);
		// setList does not notify, so this is what redraws the rows.
		_tableModel.fireTableDataChanged();
	}
}
