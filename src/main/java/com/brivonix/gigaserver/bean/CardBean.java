/*
 * Serves card requests through CardDAO and wraps results in a Package keyed by the operation. When
 * create or update fails, the exception text is scanned for two unique-constraint names. A match
 * replaces the key message with that constraint name, so the client can tell which duplicate was
 * hit. fillErrorResponse does not touch the key message, so the replacement survives it.
 */
package com.brivonix.gigaserver.bean;

import com.brivonix.giga.dao.exception.DAOException;
import com.brivonix.giga.dao.impl.CardDAO;
import com.brivonix.gigautil.packages.Package;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.vo.Card;

public class CardBean extends CommonBean{

	private CardDAO _cardDAO = null;

	public CardBean() {
		_cardDAO = new CardDAO();
	}

	@Override
	public Object create(Object objeto) {

		Package response = getInstanceResponse("ipass.card.create");

		try {
			response.setObject(_cardDAO.create(objeto));

		} catch (DAOException e) {
			
			// create reads the exception's own message, whereas update goes through checkCause,
			// which prefers the cause's message.
			if(e.getMessage().contains("uq_card_type_user")){
				response.setKeyMsg("uq_card_type_user");
			}
			// Checked after the first name, so if both names appear the tag-id key wins.
			if(e.getMessage().contains("uq_cards_tag_id")){
				response.setKeyMsg("uq_cards_tag_id");
			}
			fillErrorResponse(response);
			Log.LOGGER.error("Exception: "+e.getMessage(),e);

		}

		return response;
	}

	@Override
	public Object delete(Object objeto) {

		Package response = getInstanceResponse("ipass.card.remove");

		try {
			_cardDAO.delete(objeto);
		} catch (DAOException e) {
			fillErrorResponse(response);
			Log.LOGGER.error("Exception: "+e.getMessage(),e);
		}

		return response;
	}

	@Override
	public Object exist(Object objeto) {

		Package response = getInstanceResponse("ipass.card.exist");

		try {
			Card card = (Card) objeto;
			// The card must carry a non-null id, which is narrowed to int for the DAO.
			_cardDAO.existCard(card.getCardId().intValue());
		} catch (DAOException e) {
			fillErrorResponse(response);
			Log.LOGGER.error("Exception: "+e.getMessage(),e);
		}

		return response;
	}

	@Override
	public Object list(Object objeto) {

		Package response = getInstanceResponse("ipass.card.list");

		try {

			response.setObject(_cardDAO.list(objeto));

		} catch (DAOException e) {
			fillErrorResponse(response);
			Log.LOGGER.error("Exception: "+e.getMessage(),e);
		}

		return response;
	}

	@Override
	public Object search(Object objeto) {

		Package response = getInstanceResponse("ipass.card.list");

		try {
			response.setObject(_cardDAO.search(objeto));

		} catch (DAOException e) {
			fillErrorResponse(response);
			Log.LOGGER.error("Exception: "+e.getMessage(),e);
		}

		return response;
	}

	@Override
	public Object update(Object objeto) {

		Package response = getInstanceResponse("ipass.card.update");

		try {
			_cardDAO.update(objeto);
			response.setObject(objeto);
		} catch (DAOException e) {
			fillErrorResponse(response);
			checkCause(e,response);
			Log.LOGGER.error("Exception: "+e.getMessage(),e);

		}

		return response;
	}

	/**
	 * Example: a wrapping exception whose cause mentions uq_cards_tag_id sets the key to
	 * uq_cards_tag_id even when the outer message is generic.
	 */
	public void checkCause(Exception e, Package response){
		String msg = (e.getCause() == null) ? e.getMessage(): e.getCause().getMessage();
		if(msg.contains("uq_card_type_user")){
			response.setKeyMsg("uq_card_type_user");
		}
		if(msg.contains("uq_cards_tag_id")){
			response.setKeyMsg("uq_cards_tag_id");
		}
	}
}
