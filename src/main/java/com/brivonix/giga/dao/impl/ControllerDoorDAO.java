package com.brivonix.giga.dao.impl;

import com.brivonix.giga.dao.exception.DAOException;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.vo.Controller;
import com.brivonix.gigautil.vo.Doors;

import java.lang.reflect.InvocationTargetException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Classe para consumir as informaçõs da tabela controllers e da tabela doors,
 * onde uma controladora possui uma ou mais portas e cada porta pertence a apenas uma controladora.
 * 
 */
public class ControllerDoorDAO extends AnnotationDAO {

	/**
	 * Retorna a classe do VO mapeado por este DAO.
	 */
	@Override
	protected Class getClassType() {
		return Controller.class;
	}

	/**
	 * Lista os controllers por agrupamento.
	 * 
	 * @param filter
	 *            Campo com os filtros.
	 * @return A lista de controladoras com suas portas.
	 * @throws DAOException
	 *             Se ocorrer alguma exceção.
	 */
	@SuppressWarnings("unchecked")
	public List listGrouped(Object filter) throws DAOException {
		
		this.start(filter);

		// list() returns one Controller per controller/door pair from the join, and each carries a
		// single door in controllerDoor.
		List<Controller> controllers = this.list(filter); 
		
		Collections.sort(controllers);
		 
		List<Controller> ret = new ArrayList<Controller>(); 
		HashMap<Number, Controller> map = new HashMap<Number, Controller>();
		Controller grouped = null;
		// The first row met for an id becomes the grouped object and collects the door of every
		// row with that id. Example: rows (1, A), (1, B), (2, C) give controller 1 with [A, B] and
		// controller 2 with [C].
		for (Controller controller : controllers) {
			grouped = map.get(controller.getControllerId());
			
			if (grouped == null)
				grouped = controller;
			
			
			if (grouped.getDoors() == null)
				grouped.setDoors(new ArrayList<Doors>());
			
			grouped.getDoors().add(controller.getControllerDoor());
			map.put(grouped.getControllerId(), grouped);
			
		}
		
		// Output order follows HashMap iteration over the ids, not the earlier sort. Only each
		// door list ends up sorted.
		Iterator<Number> iterator = map.keySet().iterator();
		
		while (iterator.hasNext()) {
			Number controllerId = iterator.next();
			Collections.sort(map.get(controllerId).getDoors());
			ret.add(map.get(controllerId));
		}
		
		return ret;
	}
	
	@Override
	public List list(Object filter) throws DAOException {
		this.start(filter);

		String sql = " select c.controller_id , c.name, c.ip, c.version_firmware, c.version_hardware, ";
		sql += " c.description, c.model, c.dns , c.mode, c.controller_type, c.ip_port, c.use_passback, ";
		sql += " d.door_id, d.name , d.address, c.reader ";
		// The inner join leaves out controllers that have no door.
		sql += " from controllers c join doors d on (d.controller_id = c.controller_id) ";

		// constroi o filtro se existir
		Properties propFilter = null;
		try {
			propFilter = this.getPropertyToField(filter);
			// Filter fields take the "c." alias, so they apply to controllers columns only. If
			// reflection fails, the error is logged and the query runs without the filter.
			sql += this.constructFilter("c.", propFilter, false);
		} catch (IllegalAccessException e) {
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		} catch (InvocationTargetException e) {
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		} catch (NoSuchMethodException e) {
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}

		// faz a consulta
		return super.executeList(sql, filter);
	}

	/**
	 * Retorna uma objeto para cada linha do ResultSet.
	 * 
	 * @param result
	 *            - ResultSet para extrair o dado.
	 * @return o objeto de retorno da query;
	 * @throws SQLException
	 *             , DAOException
	 */
	@Override
	protected Object getValueFromResultSet(ResultSet result) throws DAOException, SQLException {
		Controller vo = new Controller();

		// Indexes follow the select list exactly. Both name columns are read by position, c.name
		// at 2 and d.name at 14, and c.reader comes last at 16, after the door columns.
		int i = 0;
		//controller
		vo.setControllerId(result.getInt(++i));
		vo.setName(result.getString(++i));
		vo.setIp(result.getString(++i));
		vo.setVersionFirmware(result.getString(++i));
		vo.setVersionHardware(result.getString(++i));
		vo.setDescription(result.getString(++i));
		vo.setModel(result.getInt(++i));
		vo.setDns(result.getString(++i));
		vo.setMode(result.getInt(++i));
		vo.setControllerType(result.getInt(++i));
		vo.setIpPort(result.getInt(++i));
		vo.setUsePassBack(result.getBoolean(++i));
		//porta
		vo.setControllerDoor(new Doors());
		// The door takes its controller id from the controller part of the same row.
		vo.getControllerDoor().setControllerId(vo.getControllerId());
		vo.getControllerDoor().setDoorId(result.getInt(++i));
		vo.getControllerDoor().setName(result.getString(++i));
		vo.getControllerDoor().setAddress(result.getInt(++i));
		vo.setReader(result.getBoolean(++i));

		return vo;
	}
}
