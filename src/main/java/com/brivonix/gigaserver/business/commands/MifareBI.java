package com.brivonix.gigaserver.business.commands;

import com.brivonix.gigaserver.business.ResponseHandler;
import com.brivonix.gigaserver.communication.SessionContainer;
import com.brivonix.gigaserver.communication.controllers.Command;
import com.brivonix.gigaserver.communication.controllers.DispatcherStatus;
import com.brivonix.gigaserver.communication.controllers.SocketContainer;
import com.brivonix.gigaserver.control.controllers.ControllerConstants;
import com.brivonix.gigaserver.interfaces.ControllerCommandInterface;
import com.brivonix.gigaserver.interfaces.ResponserInterface;
import com.brivonix.gigautil.enumerator.TypeResponseEnum;
import com.brivonix.gigautil.util.BundleUtil;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.vo.Card;
import com.brivonix.gigautil.vo.Controller;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Sends Mifare write (command 29) or read (command 34) requests to a controller as several
 * sub-commands and merges their replies into one response once every handler has been removed.
 */
public class MifareBI extends CommonBI implements ControllerCommandInterface {

	//Key A Constant
	private final byte KEY_A = (byte) 0x80; 
	//Key B Constant
	private final byte KEY_B = (byte) 0x40;
	
	
	
	private com.brivonix.gigautil.packages.Package _package = null;
	private Date _startDate = null;
	private Date _endDate = null;
	/**
	 * Negative means no credit was read; the final read response only sets a credit when this is
	 * zero or more.
	 */
	private Number _credit = -1;
	private boolean _isRead = false;
	private boolean _containError = false;

	/**
	 * Default Constructor
	 */
	public MifareBI() {
		super();
	}

	/**
	 * Execute logic method
	 * 
	 * @param pkg
	 *            : package
	 * @param responserInterface
	 *            : responserInterface
	 */
	@Override
	public void processCommand(com.brivonix.gigautil.packages.Package pkg,
			ResponserInterface responserInterface) {
		_responserInterface = responserInterface;
		_package = pkg;
		// Only writing (29) and reading (34) a card talk to its controller; the card's other
		// commands are answered with the stored card, as the other handlers echo their package.
		if (pkg.getCommand() != 29 && pkg.getCommand() != 34) {
			responserInterface.processResponse(pkg);
			return;
		}
		// Both the controller id and the tag id of this card are required; a null id fails here or
		// in the payload builders.
		Card card = (Card) _package.getObject();

		DispatcherStatus dispatcher = SocketContainer.getInstance()
				.getActiveDispatcherByController(
						card.getControllerId().intValue());

		// With no active dispatcher, or a destination this session may not address, an error
		// response is sent at once and no sub-command is queued.
		if (dispatcher == null || !SessionContainer.getInstance().validateDestination(_responserInterface, card.getControllerId().intValue())) {

			_package.setType(TypeResponseEnum.ERROR);
			_package.setKeyMsg("controller.without.communication");
			_responserInterface.processResponse(_package);
			_package = null;

		} else {
			// Reset per request, since one instance may serve several packages in turn.
			_containError = false;
			// Write Mifare command
			if (_package.getCommand() == 29) {
				_isRead = false;
				// Set Credit to write.
				
				
				if(card.getCredit() != null){
				Command cmdCredit = new Command();
				cmdCredit.setCommandType(ControllerConstants.WRITE_CREDIT_MIFARE);
				cmdCredit.setDestination(dispatcher.getController().getNumberController().intValue());
				cmdCredit.setPayload(this.getPayloadWriteCreditMifare(card, true));
				
				ResponseHandler responseHandler = new ResponseHandler(dispatcher, BundleUtil.getMsg("ipass.controller.command.writemifare"), this);
	            if (super.invokeCommand(dispatcher, cmdCredit, new com.brivonix.gigautil.packages.Package(), responseHandler)) {
	            	_responserInterfaces.add(responseHandler);
	            }
				Log.LOGGER.debug("Recording credits");
				}
				
				if (card.getAccessWord() != null && card.getAccessWord().trim().length() > 0){
				// Set access word to write.
					
					Command cmdWord = new Command();
					cmdWord.setCommandType(ControllerConstants.WRITE_WORD_MIFARE);
					cmdWord.setDestination(dispatcher.getController().getNumberController().intValue());
					cmdWord.setPayload(this.getPayloadWriteWordMifare(card, true));
					
					ResponseHandler responseHandler = new ResponseHandler(dispatcher, BundleUtil.getMsg("ipass.controller.command.write.mifareword"), this);
		            if (super.invokeCommand(dispatcher, cmdWord, new com.brivonix.gigautil.packages.Package(), responseHandler)) {
		            	_responserInterfaces.add(responseHandler);
		            }
					Log.LOGGER.debug("Recording word");
				}
				
					
				// With both dates the flag byte is 0x00 or 0x01; with one date alone it is 0x02 or
				// 0x03, so the controller can tell the two cases apart.
				if (card.getStartDate() != null && card.getEndDate() != null){
					//Set start date to write.

					Command cmdStartDate = new Command();
					cmdStartDate.setCommandType(ControllerConstants.WRITE_DATE_MIFARE);
					cmdStartDate.setDestination(dispatcher.getController().getNumberController().intValue());
					cmdStartDate.setPayload(
					this.getPayloadWriteDateMifare(card, true, true, false));
					
					ResponseHandler responseHandler = new ResponseHandler(dispatcher, BundleUtil.getMsg("ipass.controller.command.writebegindate"), this);
		            if (super.invokeCommand(dispatcher, cmdStartDate, new com.brivonix.gigautil.packages.Package(), responseHandler)) {
		            	_responserInterfaces.add(responseHandler);
		            }
					Log.LOGGER.debug("Recording initial date");
					
					//Set end date to write.
					Command cmdEndDate = new Command();
					cmdEndDate.setCommandType(ControllerConstants.WRITE_DATE_MIFARE);
					cmdEndDate.setDestination(dispatcher.getController().getNumberController().intValue());
					cmdEndDate.setPayload(this.getPayloadWriteDateMifare(card, true, false, false));
					
					ResponseHandler responseHandlerEnd = new ResponseHandler(dispatcher, BundleUtil.getMsg("ipass.controller.command.writeenddate"), this);
		            if (super.invokeCommand(dispatcher, cmdEndDate, new com.brivonix.gigautil.packages.Package(), responseHandlerEnd)) {
		            	_responserInterfaces.add(responseHandlerEnd);
		            }
					Log.LOGGER.debug("Recording final date");

				}else if(card.getStartDate() != null){
					
					Command cmdStartDate = new Command();
					cmdStartDate.setCommandType(ControllerConstants.WRITE_DATE_MIFARE);
					cmdStartDate.setDestination(dispatcher.getController().getNumberController().intValue());
					cmdStartDate.setPayload(this.getPayloadWriteDateMifare(card, true, true, true));
					
					ResponseHandler responseHandler = new ResponseHandler(dispatcher, BundleUtil.getMsg("ipass.controller.command.writebegindate"), this);
		            if (super.invokeCommand(dispatcher, cmdStartDate, new com.brivonix.gigautil.packages.Package(), responseHandler)) {
		            	_responserInterfaces.add(responseHandler);
		            }
					Log.LOGGER.debug("Recording initial date");
				}else if(card.getEndDate() != null){
					
					Command cmdEndDate = new Command();
					cmdEndDate.setCommandType(ControllerConstants.WRITE_DATE_MIFARE);
					cmdEndDate.setDestination(dispatcher.getController().getNumberController().intValue());
					cmdEndDate.setPayload(this.getPayloadWriteDateMifare(card, true, false, true));
					
					ResponseHandler responseHandlerEnd = new ResponseHandler(dispatcher, BundleUtil.getMsg("ipass.controller.command.writeenddate"), this);
		            if (super.invokeCommand(dispatcher, cmdEndDate, new com.brivonix.gigautil.packages.Package(), responseHandlerEnd)) {
		            	_responserInterfaces.add(responseHandlerEnd);
		            }					
					Log.LOGGER.debug("Recording final date");

				}
			// Read Mifare command
			}else if (_package.getCommand() == 34) {
				_isRead = true;
				
				// Set Credit to read.
				Command cmdCredit = new Command();
				cmdCredit.setCommandType(ControllerConstants.READ_CREDIT_MIFARE);
				cmdCredit.setDestination(dispatcher.getController().getNumberController().intValue());
				cmdCredit.setPayload(this.getPayloadReadCredit(card, true));
				
				ResponseHandler responseHandler = new ResponseHandler(dispatcher, BundleUtil.getMsg("ipass.controller.command.readcreadit"), this);
	            if (super.invokeCommand(dispatcher, cmdCredit, new com.brivonix.gigautil.packages.Package(), responseHandler)) {
	            	_responserInterfaces.add(responseHandler);
	            }
				Log.LOGGER.debug("Reading credits");
				// Set start date to read.
				Command cmdStartDate = new Command();
				cmdStartDate.setCommandType(ControllerConstants.READ_DATE_MIFARE);
				cmdStartDate.setDestination(dispatcher.getController().getNumberController().intValue());
				cmdStartDate.setPayload(this.getPayloadReadDate(card, true, true));
				
				ResponseHandler responseHandlerStart = new ResponseHandler(dispatcher,  BundleUtil.getMsg("ipass.controller.command.readbegindate"), this);
	            if (super.invokeCommand(dispatcher, cmdStartDate, new com.brivonix.gigautil.packages.Package(), responseHandlerStart)) {
	            	_responserInterfaces.add(responseHandlerStart);
	            }
				Log.LOGGER.debug("Reading initial date");
				// Set end date to read.
				Command cmdEndDate = new Command();
				cmdEndDate.setCommandType(ControllerConstants.READ_DATE_MIFARE);
				cmdEndDate.setDestination(dispatcher.getController().getNumberController().intValue());
				cmdEndDate.setPayload(this.getPayloadReadDate(card, true, false));
				
				ResponseHandler responseHandlerEnd = new ResponseHandler(dispatcher,  BundleUtil.getMsg("ipass.controller.command.readenddate"), this);
	            if (super.invokeCommand(dispatcher, cmdEndDate, new com.brivonix.gigautil.packages.Package(), responseHandlerEnd)) {
	            	_responserInterfaces.add(responseHandlerEnd);
	            }
				Log.LOGGER.debug("Recording final date");

			}
		}
	}
	/**
     * This method generates the payload to write the credit.
     * @param card        relevant object to tag
     * @param isKeyA      The key A
     * @return            return the payload to write mifare credit
     */
	private byte[] getPayloadWriteCreditMifare(Card card, boolean isKeyA) {
		// Bytes 0 to 3 are left zero here; the payload carries tag id in 4 to 7, credit in 8 to 11
		// and the key byte in 12.
		byte[] payload = new byte[13];
		// The tag id is hex; only its low 32 bits survive intValue, and a non-hex string throws
		// NumberFormatException.
		Long value = Long.parseLong(card.getTagId(), 16);
        byte[] tagId = this.intToByteArray(value.intValue());
        byte[] credit = this.intToByteArray(card.getCredit().intValue());
        
		payload[4] = tagId[0];
		payload[5] = tagId[1];
		payload[6] = tagId[2];
		payload[7] = tagId[3];
		payload[8] = credit[0];
		payload[9] = credit[1];
		payload[10] = credit[2];
		payload[11] = credit[3];
		
		if (isKeyA) {
			payload[12] = KEY_A;
		} else {
			payload[12] = KEY_B;
		}

		return payload;
	}

	/**
     * This method generates the payload to write the date.
     * 
     * @param card        relevant object to tag
     * @param keyA        The key A
     * @param isStartDate The flag to determine when payload starts date
     * @param isAlone     The flag to determine when payload must write only
     *                    one of the initial or final date
     * @return            return the payload to write mifare date
     */
	private byte[] getPayloadWriteDateMifare(Card card, boolean keyA,
			boolean isStartDate, boolean isAlone)
	{
		// Layout: tag id in 4 to 7, date flag in 8, year in 9 to 10, month, day, hour and minute
		// in 11 to 14, key byte in 15.
		byte[] payload = new byte[16];
		Long value = Long.parseLong(card.getTagId(), 16);
        byte[] tagId = this.intToByteArray(value.intValue());

		payload[4] = tagId[0];
		payload[5] = tagId[1];
		payload[6] = tagId[2];
		payload[7] = tagId[3];
		Calendar calendar = Calendar.getInstance();
		if (isStartDate) {
			Date start = card.getStartDate();
			System.out.println("\n\nDate Start: " + start + "\n\n");
			if (!isAlone) {
				payload[8] = 0x00; // Start Date.
			} else {
				payload[8] = 0x02; // Start Date only.
			}
			calendar.setTime(start);
		} else {
			Date endDate = card.getEndDate();
			System.out.println("\n\nDate End: " + endDate + "\n\n");
			if (!isAlone) {
				payload[8] = 0x01; // End Date.
			} else {
				payload[8] = 0x03; // End Date only.
			}
			calendar.setTime(endDate);
		}

		
		int year = calendar.get(Calendar.YEAR);
		byte[] yearBytes = this.intToByteArray(year);
		
		// Only the low two bytes of the year are sent, for example 2024 gives 0x07 and 0xE8.
		payload[9] = yearBytes[2];
		payload[10] = yearBytes[3];
		// Calendar months start at zero, so one is added: January goes out as 1.
		payload[11] = (byte) (calendar.get(Calendar.MONTH) + 1);
		payload[12] = (byte) calendar.get(Calendar.DAY_OF_MONTH);
		payload[13] = (byte) calendar.get(Calendar.HOUR_OF_DAY);
		payload[14] = (byte) calendar.get(Calendar.MINUTE);

		if (keyA) {
			payload[15] = KEY_A;
		} else {
			payload[15] = KEY_B;
		}

		return payload;
	}

	/**
     * This method generates the payload to write some word.
     * 
     * @param card    relevant object to tag
     * @param keyA    The key A
     * @return        return the payload to write mifare word
     */
	private byte[] getPayloadWriteWordMifare(Card card, boolean keyA) {
		// The access word is hex and only the low five bytes of its long value are sent, in 8 to
		// 12; higher digits are dropped.
		byte[] payload = new byte[14];
		
		long longWord = Long.parseLong(card.getAccessWord(), 16);
		byte[] word = this.longToByteArray(longWord);
		
		Long value = Long.parseLong(card.getTagId(), 16);
        byte[] tagId = this.intToByteArray(value.intValue());
		
		
		payload[4] = tagId[0];
		payload[5] = tagId[1];
		payload[6] = tagId[2];
		payload[7] = tagId[3];
		payload[8] = word[3];
		payload[9] = word[4];
		payload[10] = word[5];
		payload[11] = word[6];
		payload[12] = word[7];
		if (keyA) {
			payload[13] = KEY_A;
		} else {
			payload[13] = KEY_B;
		}

		return payload;
	}

	/**
     * This method generates the payload to read the credit.
     * 
     * @param card   relevant object to tag
     * @param keyA   The key A
     * @return       return the payload to read mifare credit
     */
	private byte[] getPayloadReadCredit(Card card, boolean keyA) {
		// Reads carry tag id in 4 to 7 and the key byte last; the date read adds a start (0x00) or
		// end (0x01) flag in byte 8.
		byte[] payload = new byte[9];

		Long value = Long.parseLong(card.getTagId(), 16);
        byte[] tagId = this.intToByteArray(value.intValue());
		
		payload[4] = tagId[0];
		payload[5] = tagId[1];
		payload[6] = tagId[2];
		payload[7] = tagId[3];
		if (keyA) {
			payload[8] = KEY_A;
		} else {
			payload[8] = KEY_B;
		}
		return payload;
	}

	/**
     * This method generates the payload to read the date.
     * 
     * @param card         relevant object to tag
     * @param keyA         The key A
     * @param isStartDate  The flag to determine when payload starts date
     * @return             return the payload to read mifare date
     */
	private byte[] getPayloadReadDate(Card card, boolean keyA,
			boolean isStartDate) {
		byte[] payload = new byte[10];

		Long value = Long.parseLong(card.getTagId(), 16);
        byte[] tagId = this.intToByteArray(value.intValue());
		
		payload[4] = tagId[0];
		payload[5] = tagId[1];
		payload[6] = tagId[2];
		payload[7] = tagId[3];
		if (isStartDate) {
			payload[8] = 0x00;
		} else {
			payload[8] = 0x01;
		}
		if (keyA) {
			payload[9] = KEY_A;
		} else {
			payload[9] = KEY_B;
		}

		return payload;
	}


    /**
     * This method takes from the collection the handlers for responding to the commands, collects
     * their results and sends the final response once no handlers remain.
     */
	@Override
	public void removeHandler(ResponserInterface responseHandler, boolean isError, Controller controller) {
        
		// Each reply sets credit, date or error state from byte 10 of the response; after the last
		// handler leaves, a single package is built and sent.
		com.brivonix.gigautil.packages.Package pkg = ((ResponseHandler)responseHandler).getPackage();

    	if (pkg != null) {
        	if (pkg.getObject() instanceof byte[]) {
        		byte[] responseCmd = (byte[]) pkg.getObject();
        		
        		
        		//Verificamos si es un error
        		if(responseCmd[10] == (byte)0x45 || responseCmd[10] == (byte)0x46 || responseCmd[10] == (byte)0x47){
        			
        			//El byte 11 contiene el código de error
        			if(responseCmd[11] == (byte)0x05){
        				_containError = true;
        			}
        		}
        		
    			//Credit Case
        		if (responseCmd[10] == (byte) 0x49) {
        			// The top byte is left signed, so a value with its high bit set gives a
        			// negative credit that the final check treats as not read.
        			_credit = (responseCmd[11] << 24) 
        					+ ((responseCmd[12] & 0xFF) << 16) 
            				+ ((responseCmd[13] & 0xFF) << 8)
							+ (responseCmd[14] & 0xFF);
        		}
        		//Date Case
        		else if(responseCmd[10] == (byte) 0x48) {
        			int year = (responseCmd[11] << 8) + (responseCmd[12] & 0xFF) ;
					int month = responseCmd[13];
					int day = responseCmd[14];
					int hour = responseCmd[15];
					int min = responseCmd[16];
					// A zero year, month or day means no date is stored, and the date stays null
					// in the response.
					if(year != 0 && month != 0 && day != 0){
						// The reply month counts from 1, while GregorianCalendar counts from 0.
						Calendar date = new GregorianCalendar(year, month - 1, day, hour ,min);
						if (responseCmd[17] == 0x00) {
							_startDate = date.getTime();
						} else if (responseCmd[17] == 0x01) {
							_endDate = date.getTime();
						}
					}
        		}
        	}
    	

	        _responserInterfaces.remove(responseHandler);

	        if (_responserInterfaces.size() == 0) {
	        	
	        	com.brivonix.gigautil.packages.Package response = new com.brivonix.gigautil.packages.Package();
	        	Card card = new Card();

	        	if(_package != null){
	        		response.setId(_package.getId());
	        	}
	        	
	        	// Read state is cleared after use so a later read does not report old values.
	        	if(_isRead){
	        		if(_credit.intValue() >= 0){
	        			card.setCredit(_credit.intValue());
	        			_credit = -1;
	        		}
	        		
	        		card.setStartDate(_startDate);
	    			card.setEndDate(_endDate);
	    			_startDate = null;
	    			_endDate = null;
	    			response.setKeyMsg("ipass.msg.read.mifare.tagid");
	        	}else{
		        	response.setKeyMsg("ipass.msg.write.mifare.tagid");
		        	if(_containError){
		        		response.setType(TypeResponseEnum.ERROR);
		        	}
	        	}
	        	
	        	response.setObject(card);
	    		response.setCommand(_package.getCommand());
	    		_responserInterface.processResponse(response);
	        }
    	}
    	
    }
}
