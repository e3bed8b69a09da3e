/*
 * Persists cards through the generic annotation mapping and adds card-specific steps around it.
 * Deleting a card first deletes its users-controller links. Updating a card with no user number
 * clears that column with its own statement before the generic update. Listing copies each card's
 * loaded user number into oldUserNumber. It also checks that a card exists and switches all of a
 * user's cards between a blocked mode and a Mifare access mode.
 */
package com.brivonix.giga.dao.impl;

import com.brivonix.giga.dao.exception.DAOException;
import com.brivonix.gigautil.enumerator.AccessModeCardEnum;
import com.brivonix.gigautil.enumerator.AccessModeMifareEnum;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.vo.Card;
import com.brivonix.gigautil.vo.UsersController;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class CardDAO extends AnnotationDAO {

	@Override
	protected Class getClassType() {
		return Card.class;
	}

	@Override
	public void delete(Object vo) throws DAOException {
		// Links are deleted before the card, through a UsersController whose only non-null
		// constructor argument is the card id.
		Card card = (Card) vo;
		UsersControllerDAO controllerDAO = new UsersControllerDAO();
		controllerDAO.delete(new UsersController(null, null, null, null, null, card.getCardId(), null, null));
		super.delete(vo);
	}

	@Override
	public void update(Object vo) throws DAOException {
		Card card = (Card) vo;
		// With no user number, the column is set to null by a separate statement before the
		// generic update. A failure there is only logged, and the generic update still runs.
		if(card.getUserNumber() == null) {
			StringBuffer sql = new StringBuffer();
			sql.append("update cards set ");
			sql.append("user_number = null ");
			sql.append("where card_id = ?");
	
			PreparedStatement preparedStatement = null;
			try {
				preparedStatement = this.getConnection().prepareStatement(sql.toString());
				preparedStatement.setLong(1, card.getCardId().longValue());
				preparedStatement.executeUpdate();
	
			} catch (SQLException e) {
				Log.LOGGER.error("SQL: "+sql.toString());
				Log.LOGGER.error("SQLException: "+e.getMessage(), e);
			}finally{
				closeConnection(null, preparedStatement, null, null);			
			}
		}
		super.update(vo);
	}

	@Override
	public List list(Object filter) throws DAOException {
		// The unchecked conversion to List<Card> relies on start mapping Card.class for this DAO.
		List<Card> cards = super.list(filter);
		if(cards != null){
			for(Card card : cards) {
				// Keeps the value read from the database next to userNumber, so it survives later
				// changes to userNumber.
				card.setOldUserNumber(card.getUserNumber());
			}
			return cards;
		}
			
		return cards;
	}

	/**
	 * Returns normally only when the card row exists. An SQLException is logged and also ends in
	 * the "not found" DAOException, and the id is narrowed with intValue.
	 */
	public void existCard(Number cardId) throws DAOException {
		String sql = "select card_id from cards where card_id = ?";
		PreparedStatement ps = null;
		ResultSet resultSet = null;
		boolean exist = false;
		try {
			conn = super.getConnection();
			ps = conn.prepareStatement(sql);
			ps.setInt(1, cardId.intValue());
			resultSet = ps.executeQuery();
			exist = resultSet.next();
		} catch (SQLException e) {
			Log.LOGGER.error("SQL: "+sql);
			Log.LOGGER.error("SQLException: "+e.getMessage(), e);
		} finally {
			closeConnection(null, ps, resultSet, null);
		}

		if(!exist) {
			throw new DAOException("Cartão "+cardId+" não encontrado na tabela cards.");
		}
	}

	/**
	 * Sets every card of the user to TAG_BLOCKED in one statement. Zero matching rows is not
	 * reported, and SQL errors are logged, not thrown.
	 */
	public void blockUserCards(Number id) throws DAOException {
		String sql = "update cards set access_mode = ? where user_id = ?";
		PreparedStatement stmt = null;		
		try {			
			conn = super.getConnection();			
			stmt = conn.prepareStatement(sql);
			stmt.setInt(1, AccessModeCardEnum.TAG_BLOCKED.getValue().intValue());
			stmt.setInt(2, id.intValue());
			stmt.executeUpdate();
		}catch(SQLException e){
			Log.LOGGER.error("SQL: "+sql);
			Log.LOGGER.error("SQLException: "+e.getMessage(), e);
		}finally{
			closeConnection(null, stmt, null, null);
		}
	}

	/**
	 * Sets every card of the user to MIFARE_WORD, whatever mode each card had before it was
	 * blocked.
	 */
	public void unblockUserCards(Number id) throws DAOException {
		String sql = "update cards set access_mode = ? where user_id = ?";
		PreparedStatement stmt = null;		
		try {			
			conn = super.getConnection();			
			stmt = conn.prepareStatement(sql);
			stmt.setInt(1, AccessModeMifareEnum.MIFARE_WORD.getValue());
			stmt.setInt(2, id.intValue());
			stmt.executeUpdate();
		}catch(SQLException e){
			Log.LOGGER.error("SQL: "+sql);
			Log.LOGGER.error("SQLException: "+e.getMessage(), e);
		}finally{
			closeConnection(null, stmt, null, null);
		}
	}

}
