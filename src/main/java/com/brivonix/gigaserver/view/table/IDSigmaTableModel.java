/*
 * Builds, once at construction, a two-column table of sigma IDs and display names for each
 * controller the socket container returns. Each controller goes through checkProxy, then
 * checkVehicular, then a default touch branch; the first one that matches adds rows to a shared
 * list, and the later ones are skipped. MIFARE controllers yield two rows, one per reader. Vehicle
 * controllers yield one row per door loaded through DoorBean, and all others yield one row.
 * getValueAt and getColumnName map column 0 to the ID and column 1 to the name.
 */
package com.brivonix.gigaserver.view.table;

import com.brivonix.giga.custom.ui.JTableModelGiga;
import com.brivonix.gigaserver.bean.DoorBean;
import com.brivonix.gigaserver.communication.controllers.DispatcherStatus;
import com.brivonix.gigaserver.communication.controllers.SocketContainer;
import com.brivonix.gigautil.enumerator.ControllerModelEnum;
import com.brivonix.gigautil.util.BundleUtil;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.util.SigmaUtil;
import com.brivonix.gigautil.vo.Controller;
import com.brivonix.gigautil.vo.Doors;

import java.util.ArrayList;
import java.util.List;

public class IDSigmaTableModel extends JTableModelGiga {

	private static final long serialVersionUID = -7679914045972337960L;
	
	public IDSigmaTableModel() {
		// The row list is filled only here, from the dispatchers present at this moment.
		List<DispatcherStatus> dispatchers = SocketContainer.getInstance().getAllDispatchers();
		List<Object> doors = new ArrayList<Object>();
		
		for (DispatcherStatus dispatcherStatus : dispatchers) {
			Controller controller = dispatcherStatus.getController();
			try {
				// An exception for one controller is caught below, and the loop moves on to the
				// next controller; rows already added for the failing controller stay in the list.
				if(!checkProxy(doors, controller)){
					if(!checkVehicular(doors, controller)){
						// The name takes the form "controller - direction (model)", and both
						// labels are looked up by the integer type and model codes.
						String way = BundleUtil.getString("ipass.door.type.small."+controller.getControllerType().intValue());
						String name = controller.getName()+" - "+way+" ("+ BundleUtil.getString("ipass.label.controller.model."+controller.getModel().intValue())+")";
						
						IdSigmaObj idSigmaObj = new IdSigmaObj(SigmaUtil.getSigmaIDForTouchController(controller), name);
						doors.add(idSigmaObj);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.LOGGER.error(e.getMessage());
			}
		}

		setList(doors);
		// The two columns, ID and name, match the cases handled in getValueAt and getColumnName.
		setColumnCount(2);
	}

	/**
	 * Adds two rows and returns true for a MIFARE controller; otherwise it adds nothing and
	 * returns false.
	 */
	private boolean checkProxy(List<Object> doors, Controller controller) throws Exception{
		if (controller.getModel().intValue() == ControllerModelEnum.MIFARE.getValue().intValue()) {
			
			String way = BundleUtil.getString("ipass.door.type.small."+controller.getControllerType().intValue());
			String name = controller.getName()+" - "+way+" ("+ BundleUtil.getString("ipass.label.controller.model."+controller.getModel().intValue())+")";
			
			IdSigmaObj idSigmaObj = new IdSigmaObj(SigmaUtil.getSigmaIDForProximityController(controller, controller.getReader()), name);
			doors.add(idSigmaObj);

			// The second reader serves the opposite direction
			way = (controller.getControllerType().intValue() == 0 ? BundleUtil.getString("ipass.door.type.small.1") : BundleUtil.getString("ipass.door.type.small.0"));
			name = controller.getName()+" - "+way+" ("+ BundleUtil.getString("ipass.label.controller.model."+controller.getModel().intValue())+")";
			
			// The negated reader flag gives the ID of the other reader, so the two rows cover both
			// reader values.
			idSigmaObj = new IdSigmaObj(SigmaUtil.getSigmaIDForProximityController(controller, !controller.getReader()), name);
			doors.add(idSigmaObj);
			
			return true;
		}
		return false;
	}
	
	private boolean checkVehicular(List<Object> doors, Controller controller) throws Exception{
		// Returns true for vehicle controllers even when no doors are found, so the default touch
		// row is never added for them.
		if (controller.getModel().intValue() == ControllerModelEnum.VEHICLE.getValue().intValue()) {
			
			ArrayList<Doors> doorsController = getDoorsFromDB(controller);
			for (Doors door : doorsController) {
				String name = door.getName()+" ("+ BundleUtil.getString("ipass.label.controller.model."+controller.getModel().intValue())+")";			
				// The door's address picks the gate ID within this controller.
				IdSigmaObj idSigmaObj = new IdSigmaObj(SigmaUtil.getSigmaIDForVehicularGate(controller, door.getAddress().intValue()), name);
				doors.add(idSigmaObj);
			}
			
			return true;
		}
		return false;
	}
	
	private ArrayList<Doors> getDoorsFromDB(Controller controller){
		Doors door = new Doors();
		door.setControllerId(controller.getControllerId());
		DoorBean doorBean = new DoorBean();
		com.brivonix.gigautil.packages.Package  response = (com.brivonix.gigautil.packages.Package) doorBean.list(door);
		// The unchecked cast expects a list of Doors; any other object type fails here or in the
		// caller's loop and is caught in the constructor.
		return (ArrayList<Doors>) response.getObject();
	}
	
	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		// Each row is an IdSigmaObj, because the constructor adds only those.
		IdSigmaObj idSigmaObj = (IdSigmaObj) getList().get(rowIndex);
		switch(columnIndex){

			case 0:{
				return idSigmaObj.getIdSigma();
			}	
			case 1:{
				return idSigmaObj.getName();
			}
		}
		// Any other column index gives an empty string.
		return "";
 	}

	@Override
	public String getColumnName(int column) {
		switch(column){

			case 0:{
				return BundleUtil.getString("ipass.sigma.id");
			}	
			case 1:{
				return BundleUtil.getString("ipass.sigma.server.label.port");
			}
		}
		return "";
	}

	public void addVo(Object vo) {
		
	}

	public Object getVo(int row) {
		return getList().get(row);
	}
	

	/**
	 * Non-static inner class, so each instance keeps a reference to its enclosing model; it pairs
	 * a sigma ID with its display label.
	 */
	public class IdSigmaObj{
		
		private String _idSigma;
		private String _name;
				
		public IdSigmaObj(String idSigma, String name) {
			_idSigma = idSigma;
			_name = name;
		}
		
		public String getIdSigma() {
			return _idSigma;
		}
		
		public void setIdSigma(String idSigma) {
			_idSigma = idSigma;
		}
		
		public String getName() {
			return _name;
		}
		
		public void setName(String name) {
			_name = name;
		}
	}
}
