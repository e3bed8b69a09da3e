/*
 * Manages visits through three DAOs: the visit rows, the visited user's preview time, and link
 * rows that tie a user and a responsible person to a visit. create writes the visit, updates the
 * user, then writes the link; on a DAO failure it tries to delete the rows it already wrote.
 * delete is a soft close: it stamps real start and end times and updates the visit instead of
 * removing it. The other operations wrap one DAO call in a response package and mark it as an
 * error on DAOException. updateVisitsToActivate is a standalone batch call whose failures are only
 * logged.
 */
package com.brivonix.gigaserver.bean;

import com.brivonix.giga.dao.exception.DAOException;
import com.brivonix.giga.dao.impl.UserDAO;
import com.brivonix.giga.dao.impl.UsersVisitsDAO;
import com.brivonix.giga.dao.impl.VisitDAO;
import com.brivonix.gigautil.enumerator.VisitStatusEnum;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.vo.UsersVisits;
import com.brivonix.gigautil.vo.Visit;

import java.sql.Timestamp;

/**
 * Define as operações para as entidades Visit.
 * 
 */
public class VisitBean extends CommonBean {

	/** Objeto de Acesso aos dados de Visit */
	private VisitDAO _dao;

	/** Objeto de Acesso aos dados de User */
	private UserDAO _userDao;

	/** Objeto de Acesso aos dados de UsersVisits */
	private UsersVisitsDAO _uVisitDao;

	public VisitBean() {
		this._dao = new VisitDAO();
		this._userDao = new UserDAO();
		this._uVisitDao = new UsersVisitsDAO();
	}

	@Override
	public Object create(Object vo) {
		final com.brivonix.gigautil.packages.Package response = getInstanceResponse("ipass.visit.create");
		final Visit visit = (Visit) vo;
		Visit retVisit = null;
		UsersVisits retUVisit = null;
		try {
			// Every new visit starts as ACTIVATE, whatever status the caller passed in.
			visit.setStatus(VisitStatusEnum.ACTIVATE.getValue());
			retVisit = (Visit) _dao.create(visit);
			// This runs before the link row is created. If it fails, retUVisit is still null and
			// the rollback deletes only the visit. The user update itself is never undone.
			_userDao.updatePreviewTime(visit.getVisitUser());
			final UsersVisits uVisit = new UsersVisits();
			uVisit.setResponsableId(visit.getResponsableId());
			uVisit.setUserId(visit.getVisitUser().getUserId());
			// The link uses the id from retVisit, the object returned by the DAO create, not the
			// id of the input visit.
			uVisit.setVisitId(retVisit.getVisitId());
			retUVisit = (UsersVisits) _uVisitDao.create(uVisit);
			response.setObject(retVisit);
		} catch (final DAOException e) {
			// Desfaz o que já foi gravado antes da falha
			if (retVisit != null && retVisit.getVisitId() != null) {
				try {
					if (retUVisit != null) {
						_uVisitDao.delete(retUVisit);
					}
					_dao.delete(retVisit);
				} catch (DAOException e1) {
					Log.LOGGER.error("Exception: " + e1.getMessage(), e1);
				}
			}
			fillErrorResponse(response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
			checkCause(e, response);
			// This key is set last, so it replaces any key checkCause chose.
			response.setKeyMsg("ipass.visit.create.error");
		}
		return response;
	}

	@Override
	public Object delete(Object vo) {
		final com.brivonix.gigautil.packages.Package response = getInstanceResponse("ipass.visit.delete");
		// The object is set before the changes below, but it is the same Visit instance, so the
		// response carries the closed status and the times filled in.
		response.setObject(vo);
		final Visit visit = (Visit) vo;
		visit.setStatus(VisitStatusEnum.CLOSED.getValue());
		try {
			final Timestamp date = new Timestamp(System.currentTimeMillis());
			// Example of how times are set. A visit never started, previewed for 14:00 and closed
			// at 10:00, gets both real start and end of 10:00. One previewed for 09:00 gets start
			// 09:00 and end 10:00. A started visit keeps its start and gets end 10:00 only if it
			// had none.
			if (visit.getRealStart() != null) {
				if (visit.getRealEnd() == null) {
					visit.setRealEnd(date);
				}
			} else {
				if (visit.getPreviewStart().after(date)) {
					visit.setRealStart(date);
				} else {
					visit.setRealStart(visit.getPreviewStart());
				}
				visit.setRealEnd(date);
			}
			// The status and times are saved through update; no row is deleted, even though the
			// message key names deletion.
			_dao.update(visit);
		} catch (final DAOException e) {
			fillErrorResponse(response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
		return response;
	}

	@Override
	public Object list(Object filter) {
		final com.brivonix.gigautil.packages.Package response = getInstanceResponse("ipass.visit.list");
		try {
			response.setObject(_dao.list(filter));
		} catch (final DAOException e) {
			fillErrorResponse(response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
		return response;
	}

	@Override
	public Object search(Object filter) {
		final com.brivonix.gigautil.packages.Package response = getInstanceResponse("ipass.visit.search");
		try {
			response.setObject(_dao.search(filter));
		} catch (final DAOException e) {
			fillErrorResponse(response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
		return response;
	}

	@Override
	public Object update(Object vo) {
		final com.brivonix.gigautil.packages.Package response = getInstanceResponse("ipass.visit.update");
		try {
			final Visit visit = (Visit) vo;
			// The user's preview time is written before the visit. If the visit update fails, the
			// user change is not undone.
			_userDao.updatePreviewTime(visit.getVisitUser());
			_dao.update(vo);
			response.setObject(vo);
		} catch (final DAOException e) {
			fillErrorResponse(response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
		return response;
	}

	@Override
	public Object exist(Object vo) {
		final com.brivonix.gigautil.packages.Package response = getInstanceResponse("ipass.visit.exist");
		try {
			final Visit visit = (Visit) vo;
			// No object is set on success. On failure, checkCause maps the message; for example,
			// one containing "Visit" and "not found" gives the removed key.
			_dao.existVisit(visit.getVisitId());
		} catch (final DAOException e) {
			fillErrorResponse(response);
			checkCause(e, response);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
		return response;
	}

	/**
	 * Returns nothing and swallows DAOException after logging it, so callers cannot tell whether
	 * the batch update succeeded.
	 */
	public void updateVisitsToActivate() {
		try {
			_dao.updateVisitsToActivate();
		} catch (final DAOException e) {
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
	}

	/**
	 * Verifica a causa do erro de SQL (visita removida, tag ou CPF duplicados)
	 * e define a mensagem de resposta correspondente.
	 * 
	 * @param e
	 * @param response
	 */
	private void checkCause(DAOException e, com.brivonix.gigautil.packages.Package response) {
		// Uses the cause's message if there is one, else the exception's own message. The first
		// matching check wins, and a message that matches nothing leaves the key as it was.
		final String msg = (e.getCause() == null) ? e.getMessage() : e.getCause().getMessage();
		if (msg.contains("Visit") && msg.contains("not found")) {
			response.setKeyMsg("ipass.visit.removed.table");
		} else if (msg.contains("uq_cards_tag_id")) {
			response.setKeyMsg("ipass.visit.nonUnique.tag");
		} else if (msg.contains("uq_users_cpf")) {
			response.setKeyMsg("ipass.visit.nonUnique.cpf");
		}
	}
}
