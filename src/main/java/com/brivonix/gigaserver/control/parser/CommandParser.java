/*
 * Validates a frame received from a controller and decodes it into a Package. parseCommand checks
 * the length, STX and ETX, reads the payload length and checks the SUM. It then calls
 * Encrypt.decrypt on the array, logs it, and checks the destination and XOR. Finally it hands the
 * frame to the PayloadParser chosen by the command code. _payloadSize and _controllerModel persist
 * between calls, so setControllerModel must precede parseCommand for the model to reach the
 * payload parser. Failures are caught, and the Package returns with type ERROR.
 */
package com.brivonix.gigaserver.control.parser;

import com.brivonix.gigaserver.control.controllers.ControllerConstants;
import com.brivonix.gigaserver.encrypt.Encrypt;
import com.brivonix.gigaserver.exception.CommandParseException;
import com.brivonix.gigautil.enumerator.TypeResponseEnum;
import com.brivonix.gigautil.exception.InvalidSeedException;
import com.brivonix.gigautil.packages.Package;
import com.brivonix.gigautil.util.BundleUtil;
import com.brivonix.gigautil.util.ByteUtil;
import com.brivonix.gigautil.util.Log;

public class CommandParser {
    
    private final byte STX = (byte) 0x02;
    private final byte ETX = (byte) 0x03;    
    private final short DESTINATION_ID = 0;    
    private int _payloadSize = 0;
    private Number _controllerModel = null;
    
    public  Package  parseCommand(final byte[] cmd) {  
    	Package pkg = new Package();
    	
		try {
		try {
			
	    	// 14 bytes is a frame with an empty payload: STX, size, index, destination, source,
	    	// command, XOR, SUM and ETX.
	    	if (cmd.length < 14) {
	    		throw new CommandParseException(BundleUtil.getMsg("ipass.pkg.size.error"));
	    	}
	    	
	    	processSTX(cmd);
	        
	    	processETX(cmd);
	        
	    	_payloadSize = processSize(cmd);
	    	
	    	// Keeps the XOR at _payloadSize + 11 and the SUM at _payloadSize + 12 inside the
	    	// array; longer frames still pass, and the payload parsers enforce the exact length.
	    	if (_payloadSize + 14 > cmd.length) {
	    		throw new CommandParseException(BundleUtil.getMsg("ipass.pkg.size.error"));
	    	}
	        
	    	// Runs before decrypt(cmd), so the SUM covers the bytes as received, while the XOR
	    	// below covers them as they are after that call.
	    	processSUM(cmd);
	        
	        Encrypt.decrypt(cmd);
	        
	        // Unpadded hex dump for the log: bytes 0x02 and 0x0A become "2 | a | ".
	        StringBuilder strBuff = new StringBuilder();

	        for(int i = 0; i < cmd.length; i++){
	            strBuff.append(Integer.toString((cmd[i] & 0xFF), 16) + " | ");
	        }
	        
	        pkg.setSourceId((int) ByteUtil.byteArrayToLong(cmd, 7, 2));
	        // Responses whose low command byte equals that of RETRIEVE_OLDEST_LOG are logged at
	        // debug level instead of info.
	        if (cmd.length > 10)
		        if(!(cmd[10] == ControllerConstants.RETRIEVE_OLDEST_LOG[1]))
		        	Log.LOGGER.info(pkg.getSourceId() + " : Response from controller after decrypt (raw bytes): " + strBuff.toString());
		        else
		        	Log.LOGGER.debug(pkg.getSourceId() + " : Response (get last log) from controller after decrypt (raw bytes): " + strBuff.toString());
	        
		    processDestinationId(cmd);	        

			processXOR(cmd);
		    
		    final byte[] command = processCommand(cmd);

			// High byte first: {0x00, 0x0A} gives 10, the key passed to PayloadParserDelegate.
			int iCmd = this.byteArrayToInt(command);
			
			processPayload(cmd, iCmd, pkg);
							
			pkg.setType(TypeResponseEnum.SUCCESS);              
			} 
		catch (InvalidSeedException e) {			
			Log.LOGGER.error("Invalid seed: " + e.getMessage());            
            pkg.setType(TypeResponseEnum.ERROR);
		} catch (CommandParseException ex) {
			Log.LOGGER.error("Command Parser Error: " + ex.getMessage());
			// Frames under 14 bytes also land here, and checkIsLog reads bytes 9 and 10, so its
			// own failure is caught separately.
			try {
				checkIsLog(cmd, pkg);
			} catch (Exception e) {
				e.printStackTrace();
			}			
			pkg.setType(TypeResponseEnum.ERROR);
		}
		} catch (Throwable e) {
			// any other failure, such as a payload shorter than its command reads, is an error too
			Log.LOGGER.error("Command Parser Error: " + e, e);
			pkg.setType(TypeResponseEnum.ERROR);
		}
    	
        return pkg;
    }
    
	private void processPayload(final byte[] byteCmd, final int iCmd, final Package pkg ) throws CommandParseException {           
		// The parser depends on the command code; it receives the model before parsing and the
		// payload length validated above.
		final PayloadParser payloadParser    = PayloadParserDelegate.getInstance(iCmd);        
        payloadParser.setControllerModel(_controllerModel);
        payloadParser.parsePayload(byteCmd, this._payloadSize, pkg);
	}
	
	private void processSTX(final byte[] cmd) throws CommandParseException {        
		if(cmd[0] != STX){            
            throw  new CommandParseException(BundleUtil.getMsg("ipass.pkg.stx.error"));
        }
    }
    
    private void processETX(final byte[] cmd) throws CommandParseException {        
        if(cmd[cmd.length - 1] != ETX){
            throw  new CommandParseException(BundleUtil.getMsg("ipass.pkg.etx.error"));
        }
    }
    
    private int processSize(final byte[] cmd) {
    	byte[] b = new byte[2];
    	b[0] = (byte)(cmd[1] & 0xFF);
    	b[1] = (byte)(cmd[2] & 0xFF);		
    	return (int) ByteUtil.byteToInt(b, 2);
    }
    
    /**
     * Rejects frames whose bytes 5 and 6 do not equal DESTINATION_ID, which is zero.
     */
    private void processDestinationId(final byte[] cmd) throws CommandParseException {        
        byte[] b = new byte[2];
        b[0] = (byte)(cmd[5] & 0xFF);
    	b[1] = (byte)(cmd[6] & 0xFF);
    	int destinationId =  byteArrayToInt(b);
    	if(destinationId != DESTINATION_ID){
            throw  new CommandParseException(BundleUtil.getMsg("ipass.pkg.destination.error"));
        }
    }
    
    private byte[] processCommand(final byte[] cmd) {        
        byte[] b = new byte[2];
        b[0] = (byte)(cmd[9] & 0xFF);
        b[1] = (byte)(cmd[10] & 0xFF);        
        return b;
    }
    
    /**
     * Same value CommandBuilder.processXOR computes: XOR of bytes 3 through _payloadSize + 10,
     * inverted, compared with byte _payloadSize + 11.
     */
    private void processXOR(final byte[] cmd) throws CommandParseException { 
        byte xor = (byte)(cmd[3] & 0xFF);
        
        for(int i=4; i < (_payloadSize + 11); i++){
            xor = (byte)(xor ^ cmd[i]);
        }
        xor &= 0xFF;
        xor = (byte)~xor;
        xor &= 0xFF;
        
        if (xor != cmd[_payloadSize + 11]) {
            System.out.println("XOR Recebido: " + Integer.toString((cmd[_payloadSize + 11] & 0xFF), 16));
            System.out.println("XOR Calculado: " + Integer.toString((xor & 0xFF), 16));
        	throw new CommandParseException(BundleUtil.getMsg("ipass.pkg.xor.error"));
        }
    }
    
    /**
     * Adds bytes 1 through _payloadSize + 11, XOR byte included, and compares the low 8 bits with
     * byte _payloadSize + 12.
     */
    private void processSUM(final byte[] cmd) throws CommandParseException {
        int sum = 0;
        byte bSum = 0;
        
        for(int i=1; i < (_payloadSize + 12); i++){
            sum += (byte)(cmd[i] & 0xFF);
        }
        bSum = (byte)(sum);
        
        if (cmd[_payloadSize + 12] != bSum) {
        	System.out.println("\n\n\nSUM RECEIVED: " + Integer.toString((cmd[_payloadSize + 12] & 0xFF), 16) + " SUM CALCULATED: " + Integer.toString((bSum & 0xFF), 16) + "\n\n\n");
        	throw new CommandParseException(BundleUtil.getMsg("ipass.pkg.sum.error"));
        }        
    }  
    
    public  int byteArrayToInt(final byte[] b) {
    	int result = 0;
        result = (result << 8) + (byte)(b[0] & 0xFF);
        result = (result << 8) + (byte)(b[1] & 0xFF);
        
        return result;
    }  
    
    /**
     * Sets command 6 when bytes 9 and 10 match RETRIEVE_OLDEST_LOG, so a failed log retrieval
     * still carries that command.
     */
    private void checkIsLog(byte[] cmd, Package pkg) {
    	byte[] command = processCommand(cmd);
    	if ((command[0] & 0xFF) == ControllerConstants.RETRIEVE_OLDEST_LOG[0] && (command[1] & 0xFF) == ControllerConstants.RETRIEVE_OLDEST_LOG[1])
    		pkg.setCommand(6);
    }
    
    public void setControllerModel(Number controllerModel) {
		this._controllerModel = controllerModel;
	}
}
