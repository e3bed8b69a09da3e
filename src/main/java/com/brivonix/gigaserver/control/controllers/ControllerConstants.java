/*
 * Lists the two-byte command codes exchanged with controllers, high byte first, as they sit in
 * frame bytes 9 and 10, and turns a code into an int.
 */
package com.brivonix.gigaserver.control.controllers;

/**
 * final fixes only each array reference; the elements stay writable, so code that shares these
 * arrays must not modify them.
 */
public class ControllerConstants {    
    
    // generic commands
    public static final byte[] NONE                             = new byte[]{0x00, 0x00};
    /**
     * Every low byte in this class is distinct, so checks that compare only frame byte 10, as in
     * PayloadParser.parseACKResponse and the log-level choice in CommandParser, still tell codes
     * apart; keep it so when adding codes.
     */
    public static final byte[] SWITCH_DOOR                      = new byte[]{0x00, 0x02};
    public static final byte[] CONFIGURE_DEVICE_TIME            = new byte[]{0x00, 0x08};
    public static final byte[] RETRIEVE_DEVICE_TIME             = new byte[]{0x00, 0x09};
    public static final byte[] RETRIEVE_OLDEST_LOG              = new byte[]{0x00, 0x0A};
    public static final byte[] REMOVE_OLDEST_LOG                = new byte[]{0x00, 0x0B};
    public static final byte[] REMOVE_ALL_LOGS                  = new byte[]{0x00, 0x0C};
    
    public static final byte[] CONFIGURE_TIME_ZONE              = new byte[]{0x00, 0x12};
    public static final byte[] CONFIGURE_HOLIDAY                = new byte[]{0x00, 0x13};
    public static final byte[] RETRIEVE_TIME_ZONE               = new byte[]{0x00, 0x1A};
    public static final byte[] RETRIEVE_HOLIDAY                 = new byte[]{0x00, 0x1B};
    public static final byte[] REMOVE_HOLIDAY                   = new byte[]{0x00, 0x1C};
    
    /**
     * User codes are not in numeric order: insert is 0x10, retrieve 0x11, remove 0x14.
     */
    public static final byte[] INSERT_USER                      = new byte[]{0x00, 0x10};
    public static final byte[] REMOVE_USER                      = new byte[]{0x00, 0x14};
    public static final byte[] RETRIEVE_USER                    = new byte[]{0x00, 0x11};
    
    // control commands
    public static final byte[] CONFIGURE_CONTROLLER             = new byte[]{0x00, 0x06};
    public static final byte[] READ_CONTROLLER_CONF             = new byte[]{0x00, 0x07};
    public static final byte[] REMOVE_ALL_USERS                 = new byte[]{0x00, 0x15};
    public static final byte[] REMOVE_ALL_HOLIDAYS              = new byte[]{0x00, 0x16};
    public static final byte[] REMOVE_ALL_TIME_ZONES            = new byte[]{0x00, 0x17};
    
    // mifare commands
    public static final byte[] READ_MIFARE                      = new byte[]{0x01, 0x42};
    /**
     * Mifare codes use 0x01 as the high byte, unlike the other codes here.
     */
    public static final byte[] WRITE_MIFARE                     = new byte[]{0x01, 0x41};
    public static final byte[] WRITE_CREDIT_MIFARE              = new byte[]{0x01, 0x47};
    public static final byte[] WRITE_WORD_MIFARE                = new byte[]{0x01, 0x45};
    public static final byte[] WRITE_DATE_MIFARE                = new byte[]{0x01, 0x46};
    public static final byte[] READ_CREDIT_MIFARE               = new byte[]{0x01, 0x49};
    public static final byte[] READ_DATE_MIFARE                 = new byte[]{0x01, 0x48};
    
    // fingerprint and display commands
    public static final byte[] REMOVE_FP                        = new byte[]{0x00, 0x20};
    
    public static final byte[] CONFIGURE_TEXT_STANDBY_LCDD      = new byte[]{0x00, 0x21};
    public static final byte[] READ_STANDBY_TEXT_DISPLAY_LCD    = new byte[]{0x00, 0x22};
    public static final byte[] SHOW_TEXT_DISPLAY                = new byte[]{0x00, 0x23};
    public static final byte[] UPLOAD_FP                        = new byte[]{0x00, 0x24};
    public static final byte[] DONWLOAD_FP                      = new byte[]{0x00, 0x25};
    public static final byte[] ENROLL                			= new byte[]{0x00, 0x26};
    
    // ack - nack
    public static final byte[] ACK                              = new byte[]{0x00, (byte)0x98};
    /**
     * 0x98 and 0x99 exceed 0x7F, so the (byte) casts are needed and the stored values are negative
     * Java bytes, which compare directly with received frame bytes.
     */
    public static final byte[] NACK                             = new byte[]{0x00, (byte)0x99};
    
    public static final byte[] BOOT_LOADER                      = new byte[]{0x00, 0x1D};
    
    /**
     * Joins the two bytes high first: READ_MIFARE {0x01, 0x42} gives 0x0142, which is 322.
     */
    public static int getIntValue(final byte[] b){
    	int result = 0;
        result = (result << 8) + b[0];
        result = (result << 8) + b[1];
        
        return result;
    }
}
