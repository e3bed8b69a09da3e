/*
 * Cuts down a list or search response to what the connection's session is allowed to see, choosing
 * the rule by the type of the request's object. When an operator is logged in, the session is
 * reloaded first so its id lists are current. Controllers, log types and hierarchies get a
 * filtered copy of the response list. Holidays and timezones are not filtered; the response is
 * only marked not editable. Any other object type leaves the response as it was.
 */
package com.brivonix.gigaserver.control;

import com.brivonix.giga.dao.impl.HierarchyDAO;
import com.brivonix.gigaserver.bean.ControllerBean;
import com.brivonix.gigaserver.communication.SessionContainer;
import com.brivonix.gigaserver.communication.SocketHandler;
import com.brivonix.gigautil.packages.Package;
import com.brivonix.gigautil.vo.Controller;
import com.brivonix.gigautil.vo.Hierarchy;
import com.brivonix.gigautil.vo.Holiday;
import com.brivonix.gigautil.vo.LogType;
import com.brivonix.gigautil.vo.Timezone;

import java.util.ArrayList;

public class SessionFilter {
		SocketHandler _socketHandler = null;
		
		public SessionFilter(SocketHandler socketHandler){
			this._socketHandler = socketHandler;
		}
		
		@SuppressWarnings("unchecked")
		public void filterResponse(Package pkg, Package response){
			if(_socketHandler.getSession() != null && _socketHandler.getSession().getOperator() != null){
				SessionContainer.getInstance().reloadSession(_socketHandler.getSession(), false);
			}
			
			if(pkg.getObject() instanceof Controller){					
				ArrayList<Number> idsController = (ArrayList<Number>) _socketHandler.getSession().getControllers();
				ArrayList<Controller> controllers = (ArrayList<Controller>) response.getObject();
				ArrayList<Controller> controllersReturn = new ArrayList<Controller>();					
				
				// Response order is kept; a controller whose id appears twice in the session list
				// is added twice.
				for(Controller controller : controllers){
					for(Number number : idsController){
						if(controller.getControllerId().intValue() == (number.intValue())){
							controllersReturn.add(controller);
						}
					}					
				}					
				response.setObject(controllersReturn);
			}
			else if(pkg.getObject() instanceof LogType){
				ArrayList<Number> idsTypes = (ArrayList<Number>) _socketHandler.getSession().getTypes();
				ArrayList<LogType> types = (ArrayList<LogType>) response.getObject();
				ArrayList<LogType> typesReturn = new ArrayList<LogType>();						
				
				for(LogType type : types){
					for(Number number : idsTypes){
						if(type.getTypeId().intValue() == (number.intValue())){
							typesReturn.add(type);
						}
					}					
				}					
				response.setObject(typesReturn);
				
			}
			else if(pkg.getObject() instanceof Hierarchy){
				// A null id means the request asked for all hierarchies, so only those the DAO
				// returns for this operator are kept, compared with Hierarchy.equals.
				if(((Hierarchy) pkg.getObject()).getHierarchyId() == null){
					ArrayList<Hierarchy> hierarchiesTemp = (ArrayList<Hierarchy>) response.getObject();
					ArrayList<Hierarchy> hierarchiesReturn = new ArrayList<Hierarchy>();
					HierarchyDAO dao = new HierarchyDAO();
					ArrayList<Hierarchy> hierarchies = dao.getHierarchiesByOperator(_socketHandler.getSession().getOperator().getOperatorId());
					
					for(Hierarchy hierarchy : hierarchiesTemp){
						if(hierarchies.contains(hierarchy)){
							hierarchiesReturn.add(hierarchy);
						}
					}
					response.setObject(hierarchiesReturn);
				} else{
					// For a specific hierarchy, each result's controllers are cut down to the
					// session's ids, and hierarchies left with none are dropped.
					ArrayList<Number> idsController = (ArrayList<Number>) _socketHandler.getSession().getControllers();
					ArrayList<Hierarchy> hierarchiesTemp = (ArrayList<Hierarchy>) response.getObject();
					ArrayList<Hierarchy> hierarchies = new ArrayList<Hierarchy>();
					for(Hierarchy hierarchy : hierarchiesTemp){
						ArrayList<Controller> controllers = new ArrayList<Controller>();
						for(Controller controller : hierarchy.getControllers()){
							for(Number number : idsController){
								if(controller.getControllerId().intValue() == number.intValue()){
									controllers.add(controller);
								}
							}
						}
						if(controllers.size() > 0){
							// The response's own Hierarchy objects are changed in place, not
							// copied.
							hierarchy.setControllers(controllers);
							hierarchies.add(hierarchy);
						}					
					}					
					response.setObject(hierarchies);
				}
			}			
			else if(pkg.getObject() instanceof Holiday || pkg.getObject() instanceof Timezone){
				ControllerBean bean = new ControllerBean();
				// All controllers are listed to compare their count with the session's: with 10
				// controllers and 8 session ids the response becomes not editable.
				Package pkgTemp = (Package) bean.list(new Controller(true));
				
				if(pkgTemp != null){
					ArrayList<Number> idsController = (ArrayList<Number>) _socketHandler.getSession().getControllers();
					ArrayList<Controller> controllers = (ArrayList<Controller>) pkgTemp.getObject();					
					
					if(controllers.size() != idsController.size()){
						response.setIsEditable(false);
					}
				}
			}
		}
}
