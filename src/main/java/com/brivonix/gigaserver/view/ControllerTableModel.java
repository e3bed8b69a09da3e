/*
 * Table model over a list of DispatcherStatus, one row per entry in list order, with eight fixed
 * columns: number, name, address, model type and connection status, then three action columns. The
 * action columns carry no data (column 5 gives "", columns 6 and 7 give null) and are drawn by the
 * renderer. The list is held by reference; addVo and delete change it in place and notify
 * listeners, while setList replaces it silently.
 */
package com.brivonix.gigaserver.view;

import com.brivonix.gigaserver.communication.controllers.DispatcherStatus;
import com.brivonix.gigautil.enumerator.ControllerModelEnum;
import com.brivonix.gigautil.util.BundleUtil;

import java.util.List;

import javax.swing.table.AbstractTableModel;

public class ControllerTableModel extends AbstractTableModel {

	private static final long serialVersionUID = -8308118377361814605L;
	/**
	 * ControllerTable passes the same list object it gives its renderers, so changes made here are
	 * seen there too.
	 */
	private List<DispatcherStatus> _list;

	public ControllerTableModel(List<DispatcherStatus> list) {
		_list = list;
	}

	@Override
	public int getColumnCount() {
		return 8;
	}

	@Override
	public int getRowCount() {
		return _list.size();
	}

	@Override
	public Object getValueAt(int row, int column) {
		DispatcherStatus vo = _list.get(row);

		switch (column) {
		case 0:
			return vo.getController().getNumberController();
		case 1:
			return vo.getController().getName();
		case 2:
			// IP if it is not blank, else DNS if it is not blank, else ""; for example, IP "  "
			// with DNS "gate" gives "gate".
			return (vo.getController().getIp() != null && vo.getController().getIp().trim().length() > 0) ? vo.getController().getIp() : ((vo.getController().getDns() != null && vo.getController().getDns().trim().length() > 0) ? vo.getController().getDns() : "");
		case 3:
		{
			// The model number is compared by int value with each enum entry; any other value
			// shows as unknown.
			if (vo.getController().getModel().intValue() == ControllerModelEnum.VEHICLE.getValue().intValue())
			{
				return BundleUtil.getMsg("ipass.controller.model.vehicle");
			}
			else if (vo.getController().getModel().intValue() == ControllerModelEnum.BIOMETRIC.getValue().intValue())
			{
				return BundleUtil.getMsg("ipass.controller.model.biometric");
			}
			else if (vo.getController().getModel().intValue() == ControllerModelEnum.RFID.getValue().intValue())
			{
				return BundleUtil.getMsg("ipass.controller.model.rfid");
			}
			else if (vo.getController().getModel().intValue() == ControllerModelEnum.MIFARE.getValue().intValue())
			{
				return BundleUtil.getMsg("ipass.controller.model.mifare");
			}
			else
			{
				return BundleUtil.getMsg("ipass.controller.model.unknown");
			}
		}
		
		case 4: 
		{
			// Every status other than 1 (online) or 3 (out of sync) shows as offline, for example
			// 0 or 2.
			String status = BundleUtil.getMsg("ipass.controller.offline");
			
			switch(vo.getConnectionStatus())
			{
				case 1: // online
					status = BundleUtil.getMsg("ipass.controller.online");
					break;
				case 3: // out of sync
					status = BundleUtil.getMsg("ipass.controller.outofsync");
					break;
			}
			
			return status;
		}

		case 5:
			return "";

		default:
			// Columns 6 and 7, and any column out of range, give null, which the renderer shows as
			// empty text.
			return null;
		}
	}

	@Override
	public String getColumnName(int column) {
		switch (column) {
		case 0:
			return BundleUtil.getString("ipass.label.controller.id");
		case 1:
			return BundleUtil.getString("ipass.label.controller.name");
		case 2:
			return BundleUtil.getString("ipass.label.controller.address");
		case 3:
			return BundleUtil.getString("ipass.label.controller.type");
		case 4:
			return BundleUtil.getString("ipass.label.controller.status");
		case 5:
			return BundleUtil.getString("ipass.label.controller.action");
		case 6:
			return BundleUtil.getString("ipass.label.controller.config");
		case 7:
			return BundleUtil.getString("ipass.label.controller.bootLoader");
		default:
			return "";
		}
	}

	/**
	 * Does not fire a change event; the caller must do that, as
	 * ControllerTable.updateControllerList does.
	 */
	public void setList(List<DispatcherStatus> list) {
		_list = list;
	}

	public Object getVo(int row) {
		return _list.get(row);
	}

	public void addVo(Object object) {
		// Found through equals: a matching entry is replaced in place, and anything else is
		// appended as a new row.
		int row = _list.indexOf(object);

		if (row == -1) {
			_list.add((DispatcherStatus) object);
		} else {
			_list.set(row, (DispatcherStatus) object);
		}
		fireTableDataChanged();
	}

	/**
	 * Removes the given entry, compared as addVo compares. The table is refreshed even if nothing
	 * was removed.
	 */
	public void delete(DispatcherStatus vo) {
		_list.remove(vo);
		fireTableDataChanged();
	}
}
