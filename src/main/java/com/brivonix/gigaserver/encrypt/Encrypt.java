/*
 * Scrambles and unscrambles command byte arrays in place with a four-byte key built once, when the
 * class loads, from the bundle value ipass.encrypt.seed. Each byte from index 3 on is XORed with a
 * key byte rotated right by an amount from a fixed table. Running the same pass twice restores the
 * data. If the seed is above 32 bits, both entry points throw InvalidSeedException.
 */
package com.brivonix.gigaserver.encrypt;

import com.brivonix.gigautil.exception.InvalidSeedException;
import com.brivonix.gigautil.util.BundleUtil;
import com.brivonix.gigautil.util.ByteUtil;
import com.brivonix.gigautil.util.Log;

import java.util.Arrays;

public class Encrypt {

	private static final int MAX_SIZE_SEED = 4;
	/**
	 * Largest seed that fits in four unsigned bytes.
	 */
	private static final long MAX_VALUE = 4294967295L; // 0 - FF|FF|FF|FF
	
	private static byte[] _seed = new byte[MAX_SIZE_SEED];
	/**
	 * Right-rotation amounts, picked by payload position modulo 8.
	 */
	private static int[] _shift = {3, 6, 4, 5, 0, 2, 7, 1};
	private static boolean _isValidSeed = true;
	
	static	// Carrega a SEED
	{
		loadSeed();
	}
	
	public static void encrypt(byte[] cmd) throws InvalidSeedException
	{
		if(_isValidSeed)
		{
			int j = 0;
			
			// The bound is reread from bytes 1 and 2 on each pass, but the loop starts at 3 and
			// never changes them, so it stays fixed.
			for (int i = 3; i < (processSize(cmd) + 12); i++)
			{
				if (j == MAX_SIZE_SEED)
					j = 0;
				
				cmd[i] = (byte) (cmd[i] ^ getShift(j, i));			
				
				j++;
			}
		}
		else
		{
			Log.LOGGER.debug("Seed Value Is Bigger Then The Allowed Value.");
			throw new InvalidSeedException(BundleUtil.getMsg("ipass.encrypt.seed.value.error"));
		}
	}
	
	/**
	 * The XOR pass is identical to encrypt, so either method undoes the other.
	 */
	public static void decrypt(byte[] cmd) throws InvalidSeedException
	{
		if(_isValidSeed)
		{
			int j = 0;
			
			for (int i = 3; i < (processSize(cmd) + 12); i++)
			{
				if (j == MAX_SIZE_SEED)
					j = 0;
					
				cmd[i] = (byte) (cmd[i] ^ getShift(j, i));			
				
				j++;
			}
		}
		else
		{
			Log.LOGGER.debug("Seed Value Is Bigger Then The Allowed Value.");
			throw new InvalidSeedException(BundleUtil.getMsg("ipass.encrypt.seed.value.error"));
		}
	}
	
	private static void loadSeed()
	{
		long seedValue = Long.parseLong(BundleUtil.getString("ipass.encrypt.seed"));
		
		if(seedValue <= MAX_VALUE)
		{
			byte[] seedBytes = longToByteArray(seedValue);
			// longToByteArray is big-endian, so 0x01020304 gives seed {01,02,03,04}; shuffling
			// then makes it {02,01,04,03}.
			_seed = Arrays.copyOfRange(seedBytes, 4, 8); //Pega os ultimos 4 bytes
			shuffleSeed(_seed);
			_isValidSeed = true;
		}
		else
		{
			Log.LOGGER.debug("Erro When Load Seed.");
			_isValidSeed = false;
		}
	}
	
	//Embaralhar dados da SEED.
	private static void shuffleSeed(byte[] seed)
	{
		// Swaps each adjacent pair: [a,b,c,d] becomes [b,a,d,c].
		byte one   = seed[0];
		byte two   = seed[1];
		byte three = seed[2];
		byte four  = seed[3];
		
		seed[0] = two;
		seed[1] = one;
		seed[2] = four;
		seed[3] = three;
	}
	
	/**
	 * Writes the most significant byte first.
	 */
	private static byte[] longToByteArray(long value) {
	    byte[] bResult = new byte[8];
	    
	    for(int i = (bResult.length-1); i >= 0; i--) {
	    	bResult[i] = (byte)(value & 0xff);
	        value >>= 8;
	    }
	    
	    return bResult;
	}
	
	private static int processSize(byte[] cmd) // Converte Size em Int
	{
		byte[] temp = new byte[2];
		temp[0] = (byte) (cmd[1] & 0xFF);
		temp[1] = (byte) (cmd[2] & 0xFF);
		
		return (int)ByteUtil.byteToInt(temp, 2);
		
	}		
	
	/**
	 * Rotates the key byte right by the table amount, so 0x01 rotated by 3 gives 0x80, 0x40, then
	 * 0x20.
	 */
	private static int getShift(int positionSeed, int positionIndex)
    {
        int back = 0;
        
        int value = _seed[positionSeed];
        int shift = _shift[(positionIndex - 3) % 8];
        
        // Drops the sign extension from the byte-to-int cast.
        value &= 0xFF;
        
        for (int i = 0; i < shift; i++)
        {
            back = value & 1;              
            value = value >> 1;            
            
            if (back == 1)
                value |= 0x80;
        }
        
        return value;
    }
}
