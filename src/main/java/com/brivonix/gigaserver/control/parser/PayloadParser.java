/*
 * Base for the reply parsers that CommandParser picks by command code; it sets the controller
 * model, then calls parsePayload with the full frame and its payload length. The helpers check
 * frame length, decode ACK and NACK into the package, convert big-endian bytes and cut out the
 * payload.
 */
package com.brivonix.gigaserver.control.parser;

import com.brivonix.gigaserver.control.controllers.ControllerConstants;
import com.brivonix.gigaserver.exception.CommandParseException;
import com.brivonix.gigautil.enumerator.TypeResponseEnum;
import com.brivonix.gigautil.packages.Package;
import com.brivonix.gigautil.util.BundleUtil;
import com.brivonix.gigautil.util.Log;

import java.io.ByteArrayOutputStream;

public abstract class PayloadParser {
	
	protected Number _controllerModel;
	
	public PayloadParser() {
		this._controllerModel = null;
	}
	
	public abstract void parsePayload(byte[] cmd, int payloadSize, Package pkg) throws CommandParseException;
	
	protected void checkDataSize(final byte[] cmd, int size) throws CommandParseException {
		// A frame must be exactly payload + 14 bytes; a null array passes.
		if(cmd != null && (size + 14) != cmd.length){
		    throw  new CommandParseException(BundleUtil.getMsg("ipass.pkg.size.error"));
		}
	}
	
	/**
	 * Only byte 10 decides the outcome; the object stays false unless it holds the ACK code. On
	 * NACK, index bytes 0x01 and 0x2C give 300, and a one-byte payload of 0x01 also sets the
	 * duplicate-fingerprint key.
	 */
	protected void parseACKResponse(int payloadSize, final byte[] cmd, final Package pkg) {
		pkg.setObject(false);
		
		if(cmd[10] == ControllerConstants.ACK[1]) {
			pkg.setObject(true);
				
			Log.LOGGER.debug("ACK response received.");
		}			
		else if(cmd[10] == ControllerConstants.NACK[1]) {
			int index = ((cmd[3] & 0xFF) << 8) + (cmd[4] & 0xFF);
			pkg.setIndexOfController(index);
			
			pkg.setType(TypeResponseEnum.ERROR);
			pkg.setCommand(99);
			
			if(payloadSize == 1 && cmd[11] == 0x01) {
				pkg.setKeyMsg("ipass.duplicate.fingerprint.enroll");
			}			
			
			Log.LOGGER.debug("NACK response received.");
		}		
	}
	
	/**
	 * Unsigned, high byte first: {0x01, 0x2C} gives 300; past four bytes the earliest bytes shift
	 * out.
	 */
	protected int byteArrayToInt(final byte[] b) {
		int result = 0;
		for (int i = 0; i < b.length; i++) {
			result = (result << 8) + (b[i] & 0xFF);
		}
		return result;
	}
	 
	protected long byteArrayToLong(final byte[] b) {
		long result = 0;
		for (int i = 0; i < b.length; i++) {
			result = (result << 8) + (b[i] & 0xFF);
		}
		return result;
	}
	
	public void setControllerModel(Number controllerModel) {
		this._controllerModel = controllerModel;
	}
	
	/**
	 * Copies bytes 11 to length - 4, dropping the 11-byte header and the XOR, SUM and ETX; a frame
	 * under 14 bytes gives a negative length, which write rejects with IndexOutOfBoundsException.
	 */
	protected byte[] extractPayload(final byte[] cmd){		
		int start           = 11;
		int length           = cmd.length - 14;		
	
		final ByteArrayOutputStream payload   = new ByteArrayOutputStream();
		payload.write(cmd, start, length);
		return payload.toByteArray();
	}
	
	/**
	 * True only for a NACK code with a zero payload length in bytes 1 and 2.
	 */
	protected boolean isNack(final byte[] cmd) {
		if(cmd != null) {
			short size = (short) ((((((cmd[1] & 0xFF) << 8)) + (cmd[2] & 0xFF))));
		    if(size == 0 && (cmd[10] == ControllerConstants.NACK[1])) {
		    	return true;
		    }
		}
		    
		return false;
	}
}
