/*
 * Builds an outgoing controller frame of 14 bytes plus the payload: STX, payload length, index,
 * destination, a zero source id, the two-byte command code, the payload, an XOR byte, a SUM byte
 * and ETX. createCommand fills every field except the index and the two check bytes, which stay
 * zero until processIndex, processXOR and processSUM write them. calculateCommandSize stores the
 * payload in _payload, which processSize and processPayload read, so it must run first for the
 * same command.
 */
package com.brivonix.gigaserver.control.controllers;

import com.brivonix.gigaserver.communication.controllers.Command;
import com.brivonix.gigautil.exception.InvalidSeedException;

public class CommandBuilder {
	private final byte STX = (byte) 0x02;
	private final byte ETX = (byte) 0x03;    
	private final short SOURCE_ID = 0;
    private byte[] _payload = null;
    
    /**
     * For a 3-byte payload the array has 17 bytes: payload at 11..13, XOR slot at 14, SUM slot at
     * 15, ETX at 16.
     */
    public  byte[] createCommand(final Command command) throws InvalidSeedException { 
        byte[] cmd = new byte[calculateCommandSize(command)];        
        int lastFreeIndex = 0;
        
        processSTX(cmd); 
        
        processSize(command, cmd);
        
        processDestinationId(command, cmd);
        
        // the source id is always zero
        processSourceId(cmd);
        
        processCommand(command, cmd);
        
        lastFreeIndex = processPayload(cmd);
        
        // leave room for the XOR and SUM bytes
        lastFreeIndex = lastFreeIndex + 2;
        
        processETX(cmd, lastFreeIndex);
        
        return cmd;
    }
    
    
    public  int calculateCommandSize(final Command command){    	
        _payload = command.getPayload();	
        	
        int payloadSize = (_payload != null) ? _payload.length : 0;
        
        return 14 + payloadSize;
    }

    private void processSTX(final byte[] cmd){
        cmd[0] = this.STX;
    }
    
    private void processSize(final Command command, final byte[] cmd) {        
        // Only the low 16 bits of the payload length are written, high byte first.
        short size = (_payload != null) ? (short) _payload.length : 0;            
        
        byte[] bytes = this.shortToByteArray(size);
        
        cmd[1] = bytes[0];
        cmd[2] = bytes[1];                    
    }
    
    /**
     * Fills bytes 3 and 4; call it before processXOR, because the XOR starts at byte 3.
     */
    public  void processIndex(final short index, final byte[] cmd){                   
                    
        byte[] bytes = this.shortToByteArray(index);
        
        cmd[3] = bytes[0];
        cmd[4] = bytes[1];                    
    }     
    
    private void processDestinationId(final Command command, final byte[] cmd){  
        
        short destinationId = command.getDestination().shortValue();
        
        byte[] bytes = this.shortToByteArray(destinationId);
        
        cmd[5] = bytes[0];
        cmd[6] = bytes[1];                    
    }
    
    private void processSourceId(final byte[] cmd){  
        
        byte[] bytes = this.shortToByteArray(SOURCE_ID);
        
        cmd[7] = bytes[0];
        cmd[8] = bytes[1];                    
    }
    
    private void processCommand(final Command command, final byte[] cmd){  
            	
        cmd[9]      = command.getCommandType()[0];
        cmd[10]     = command.getCommandType()[1];             
    }



    private int processPayload(final byte[] cmd){    

        int cmdIdx = 11;
        
        // copies payload to command
        if(_payload != null){            
            for(int i=0;i<_payload.length;i++){
                cmd[cmdIdx++] = _payload[i];
            }    
        }
        
        return cmdIdx;
    }
    
    /**
     * XORs bytes 3 up to lastFreeIdx - 1, inverts the result, stores it at lastFreeIdx and returns
     * the next index; for an n-byte payload pass 11 + n. If those bytes XOR to 0x5A, 0xA5 is
     * stored.
     */
    public  int processXOR(final byte[] cmd, int lastFreeIdx){ 
        byte xor = cmd[3];
        
        for(int i=4; i < (lastFreeIdx); i++){
            xor = (byte)(xor ^ cmd[i]); 
        }
        
        xor &= 0xFF;
        xor = (byte)~xor;
        xor &= 0xFF;
        
        cmd[lastFreeIdx++] = xor;
        
        return lastFreeIdx;
    }
    
    /**
     * Adds bytes 1 up to lastFreeIdx - 1 and keeps the low 8 bits, so it must run after processXOR
     * to include the XOR byte; pass 12 + n. Signed and unsigned sums agree mod 256: bytes 0x01 and
     * 0xFF give 0x00 either way.
     */
    public  int processSUM(final byte[] cmd, int lastFreeIdx){ 
        int sum = 0;
        
        for(int i=1; i < (lastFreeIdx); i++){
            sum += cmd[i]; 
        }
        cmd[lastFreeIdx++] = (byte)sum;
        
        return lastFreeIdx;
    }  
    
    private void processETX(final byte[] cmd, int lastFreeIdx){
        cmd[lastFreeIdx++] = this.ETX;
    }
    
    /**
     * High byte first: 0x1234 gives {0x12, 0x34}.
     */
    public byte[] shortToByteArray(short value) {  
    	byte[] bResult = new byte[2];
    	bResult[0] = (byte)((value & 0xff00) >> 8);
    	bResult[1] = (byte)(value);
    	return bResult;
    }  
}
