/*
 * Encrypts text with two-key triple DES (encrypt-decrypt-encrypt, first key reused as the third)
 * in CBC mode with a zero IV, working throughout on hex-digit strings. encrypt turns the text into
 * hex, pads it with zero digits to whole 16-digit blocks and picks its keys. It then chains each
 * block through xor, BCHConvertion and the DES calls, and records the pad length in a two-digit
 * prefix. A 20-character ICCID has its keys derived by generatekey_sys, which runs the same
 * chained cipher under the instance keys Key1 and Key2.
 */
package Cryptography;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.security.InvalidKeyException;
import java.util.HashMap;
import java.util.Properties;

public class ST_encrypt {

	
	/**
	 * Hex key strings read only by generatekey_sys; each must be an even-length hex string that
	 * BCHConvertion accepts.
	 */
	String Key1 = "";
	String Key2 = "";
	/**
	 * Maps a two-digit pad count, formatted as encrypt formats it, to that many '0' hex digits.
	 */
	HashMap<String, String> paddingBits;
	// Constructor
	public ST_encrypt() {
		paddingBits = new HashMap<String, String>();
		// A key absent from the resource leaves its field null, since getProperty returns null for
		// missing names.
		Properties systemKeys = systemKeys();
		Key1 = systemKeys.getProperty("Key1");
		Key2 = systemKeys.getProperty("Key2");
		
		
		// Counts 01 to 15 cover any remainder of a 16-digit block.
		paddingBits.put("01", "0");
		paddingBits.put("02", "00");
		paddingBits.put("03", "000");
		paddingBits.put("04", "0000");
		paddingBits.put("05", "00000");
		paddingBits.put("06", "000000");
		paddingBits.put("07", "0000000");
		paddingBits.put("08", "00000000");
		paddingBits.put("09", "000000000");
		paddingBits.put("10", "0000000000");
		paddingBits.put("11", "00000000000");
		paddingBits.put("12", "000000000000");
		paddingBits.put("13", "0000000000000");
		paddingBits.put("14", "00000000000000");
		paddingBits.put("15", "000000000000000");
	}
	
	
	/**
	 * Uses the given hex keys instead of the resource, and builds the same padding table as the
	 * other constructor.
	 */
	public ST_encrypt(String Key1, String Key2) {
		paddingBits = new HashMap<String, String>();
		this.Key1 = Key1;
		this.Key2 = Key2;
		
		paddingBits.put("01", "0");
		paddingBits.put("02", "00");
		paddingBits.put("03", "000");
		paddingBits.put("04", "0000");
		paddingBits.put("05", "00000");
		paddingBits.put("06", "000000");
		paddingBits.put("07", "0000000");
		paddingBits.put("08", "00000000");
		paddingBits.put("09", "000000000");
		paddingBits.put("10", "0000000000");
		paddingBits.put("11", "00000000000");
		paddingBits.put("12", "000000000000");
		paddingBits.put("13", "0000000000000");
		paddingBits.put("14", "00000000000000");
		paddingBits.put("15", "000000000000000");
	}

	// The default system keys, from the setting Cryptography/system-keys.properties on the class path
	static Properties systemKeys()
	{
		Properties systemKeys = new Properties();
		// The name resolves relative to the Cryptography package; try-with-resources closes the
		// stream, and read errors are rethrown unchecked.
		try (InputStream in = ST_encrypt.class.getResourceAsStream("system-keys.properties"))
		{
			systemKeys.load(in);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		return systemKeys;
	}

	public String encrypt(String plain_text, String iccid)
	{
		DES des = new DES();
		byte[] pbyte = plain_text.getBytes();
		String phex = Byte_to_HexString(pbyte);
		
		// Padding operation
		String paddkey = "";
		int plen = phex.length();
		// Each 8-byte block is 16 hex digits; e.g. "abc" gives 6 digits, so 10 zero digits are
		// appended and the prefix is "10".
		int lastBlockBits = plen%16;
		
		if (lastBlockBits > 0)
		{
			int paddedZero = 16 - lastBlockBits;
			// Zero-padded to two digits to match the table keys and to keep the output prefix a
			// fixed width.
			paddkey = paddedZero + "";
			if (paddkey.length()<2)
				paddkey = "0".concat(paddkey);
			
			String paddedBitString = paddingBits.get(paddkey);
			phex = phex.concat(paddedBitString);
		}
		else // else no padding operation needed, then padding byte count = 0;
		{
			paddkey = "00";
		}
		
		String output = "";
		String data = "";
		String cipherdata = "";
		String keys = "";
		String key1 = "";
		String key2 = "";
		String xored = "";
		String temp3 = "";
		String IV = "0000000000000000";
		
		// A 20-character ICCID is expanded into 32 key digits; any other string is itself taken as
		// key1's 16 hex digits followed by key2's, and a shorter one makes substring throw.
		if (iccid.length() == 20)
			keys = generatekey_sys(iccid);
		else
			keys = iccid;
		
		key1 = keys.substring(0,16);
		key2 = keys.substring(16, 32);
		
		byte[] tempstore1 = new byte[8];
		byte[] tempstore2 = new byte[8];
		byte[] tempstore3 = new byte[8];
		byte[] k1 = BCHConvertion(key1);
		byte[] k2 = BCHConvertion(key2);
		// k3 aliases k1, giving the two-key form where both outer encryptions share a key.
		byte[] k3 = k1;
		
		int clen = phex.length();
		data = phex;
		
		// Triple-DES (encrypt-decrypt-encrypt) in CBC mode over 8-byte blocks
		for (int subst = 0; subst < clen; subst +=16)
		{
			// Each plain block is XORed with the previous cipher block, starting from the all-zero
			// IV, before the DES steps.
			cipherdata = data.substring(subst, subst +16); 
			xored = xor(IV,cipherdata);
			
			byte[] Cdata = BCHConvertion(xored);
			
			try
			{
				des.encrypt(Cdata, 0, tempstore1, 0, des.makeKey(k3, k3.length), 8);
				des.decrypt(tempstore1, 0, tempstore2, 0, des.makeKey(k2, k2.length), 8);
				des.encrypt(tempstore2, 0, tempstore3, 0, des.makeKey(k1, k1.length), 8);
			}
			catch (InvalidKeyException e)
			{
				// The InvalidKeyException from makeKey is logged and rethrown unchecked, so
				// callers see an IllegalArgumentException.
				e.printStackTrace();
				throw new IllegalArgumentException(e);
			}
			
			temp3 = Byte_to_HexString(tempstore3);
			// This cipher block becomes the value XORed into the next block.
			IV = temp3;
			
			output = output.concat(temp3);
		}
		
		
		// e.g. "10" plus 16 cipher digits for "abc"; empty text yields just "00".
		output = paddkey.concat(output); // add padding byte size = paddkey at the head

		return output;	
	}
	
	
	// Converts a hex string to bytes; throws IllegalArgumentException on malformed input
	byte[] BCHConvertion(String strBCHMesg)
	{
		try
		{
			// Two hex digits make one byte; an odd length makes the last substring throw and a
			// non-hex pair makes parseInt throw, both reported as IllegalArgumentException.
			byte[] szBinMsg = new byte[(strBCHMesg.length() / 2)];
			
		    int i = 0;
		    while(strBCHMesg.length()>0)
		    {
		        String strTemp = strBCHMesg.substring(0,2);
		        strBCHMesg = strBCHMesg.substring(2);
		        int iHexVal = Integer.parseInt(strTemp, 16);
		        
		        // Pairs above 7f wrap to negative bytes, e.g. "ff" becomes -1.
		        szBinMsg[i] = (byte) iHexVal;
		        i++;
		    }
		    
		return szBinMsg;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		    throw new IllegalArgumentException("not a hex string", ex);
		}
	}
	
	// XORs two 16-digit hex strings digit by digit
	String xor(String hex1, String hex2)
	{
		String Xhex = "";
		String temphex = "";
		String tohex1 = hex1;
		String tobin1 = "";
		String tohex2 = hex2;
		String tobin2 = "";
		
		int toint = 0;
		
		// Reads exactly the first 16 digits of each input; shorter inputs make substring throw,
		// and extra digits are ignored.
		for (int i = 0; i <=15; i++)
		{
			toint = Integer.parseInt(tohex1.substring(0,1),16);
			// toBinaryString drops leading zeros, so the two bit strings can differ in length and
			// the shorter is left-padded before bits are compared.
			tobin1 = Integer.toBinaryString(toint);
			tohex1 = tohex1.substring(1);
			
			toint = Integer.parseInt(tohex2.substring(0,1),16);
			tobin2 = Integer.toBinaryString(toint);
			tohex2 = tohex2.substring(1);
			
			String zero1 = "0";
			String zero2 = "00";
			String zero3 = "000";
			
			String temp_bin = "";
			String temp_bit = "";
			String Xbin = "";
			
			int d = 0;
			int j = 0;
			
			// e.g. hex1 digit 3 (11) and hex2 digit a (1010): d is 2, 11 becomes 0011, and
			// comparing bits gives 1001, i.e. 9.
			if (tobin1.length() < tobin2.length())
			{
				d = tobin2.length() - tobin1.length();
				
				if (d == 1)
					temp_bin = zero1.concat(tobin1);
				
				if (d == 2)
					temp_bin = zero2.concat(tobin1);
				
				if (d == 3)
					temp_bin = zero3.concat(tobin1);
				
				for (j = 0; j < temp_bin.length();j++)
				{
					if (temp_bin.charAt(j) == tobin2.charAt(j))
					{
						temp_bit = "0";
					}
					else
						temp_bit = "1";
					
					Xbin = Xbin.concat(temp_bit);
				}
				
			}
			else if (tobin1.length() > tobin2.length())
			{
				d = tobin1.length() - tobin2.length();
				
				if (d == 1)
					temp_bin = zero1.concat(tobin2);
				
				if (d == 2)
					temp_bin = zero2.concat(tobin2);
				
				if (d == 3)
					temp_bin = zero3.concat(tobin2);
				
				for (j = 0; j < temp_bin.length();j++)
				{
					if (temp_bin.charAt(j) == tobin1.charAt(j))
					{
						temp_bit = "0";
					}
					else
						temp_bit = "1";
					
					Xbin = Xbin.concat(temp_bit);
				}
				
			}
			else
			{
				for (j = 0; j < tobin1.length(); j++)
				{
					if (tobin1.charAt(j) == tobin2.charAt(j))
					{
						temp_bit = "0";
					}
					else
						temp_bit = "1";
					
					Xbin = Xbin.concat(temp_bit);
				}
				
			}
			
			int tempint = Integer.parseInt(Xbin, 2);
			// Each result is one digit from 0 to f, so the output stays at 16 digits.
			temphex = Integer.toHexString(tempint);
			Xhex  = Xhex.concat(temphex);
			
			
		}
		
		return Xhex;
	}
	
	// Derives a 32-digit hex key from the ICCID using the system keys
	public String generatekey_sys(String iccid)
	{
		String temp = "";
		String output = "";
		String data = "";
		String cipher_data = "";
		
		byte[] tempstore1 = new byte[8];
		byte[] tempstore2 = new byte[8];
		byte[] tempstore3 = new byte[8];
		
		String xored = "";
		String IV = "0000000000000000";
		
		byte[] k1 = BCHConvertion(Key1);
		byte[] k2 = BCHConvertion(Key2);
		byte[] k3 = k1;

		// These 12 digits extend a 20-digit ICCID to two 16-digit blocks; a shorter ICCID makes
		// the second substring throw.
		String padd = "200000000000";
		data = iccid.concat(padd);
		
		cipher_data = data.substring(0, 16);
		xored = xor(IV,cipher_data);
		byte[] xored1 = BCHConvertion(xored);
		DES des = new DES();
		try {
			// Same chained triple DES as encrypt, but keyed by the instance keys rather than
			// per-ICCID keys.
			des.encrypt(xored1, 0, tempstore1, 0, des.makeKey(k1, k1.length), 8);
			des.decrypt(tempstore1, 0, tempstore2, 0, des.makeKey(k2, k2.length), 8);
			des.encrypt(tempstore2, 0, tempstore3, 0, des.makeKey(k3, k3.length), 8);
		} catch (InvalidKeyException e) {
			e.printStackTrace();
			throw new IllegalArgumentException(e);
		}
		
		temp = Byte_to_HexString(tempstore3);
		
		cipher_data = data.substring(16, 32);
		output = temp;
		// The first cipher block is both the first half of the derived key and the IV for the
		// second block.
		IV = temp;
		
		xored = xor(IV, cipher_data);
		xored1 = BCHConvertion(xored);
		
		try {
			des.encrypt(xored1, 0, tempstore1, 0, des.makeKey(k1, k1.length), 8);
			des.decrypt(tempstore1, 0, tempstore2, 0, des.makeKey(k2, k2.length), 8);
			des.encrypt(tempstore2, 0, tempstore3, 0, des.makeKey(k3, k3.length), 8);
		} catch (InvalidKeyException e) {
			e.printStackTrace();
			throw new IllegalArgumentException(e);
		}
		
		temp = Byte_to_HexString(tempstore3);
		
		output = output.concat(temp);
		// 32 hex digits, which encrypt splits into key1 and key2.
		return output;
		
	}
	
	
		String Byte_to_HexString(byte[] temp)
		{
			String B2H = "";
		
			for (int i = 0; i<temp.length; i++)
			{
				int int2bin = temp[i];
				String l_hex = "";
				String zero1 = "0";
				String l_bin = Integer.toBinaryString(int2bin);
			
				// Negative bytes sign-extend to 32 binary digits, so only the low 8 are kept; e.g.
				// -1 gives 32 ones, then ff.
				if (l_bin.length() > 8)
				{
					int l_int = Integer.parseInt(l_bin.substring(24), 2);
					l_hex = Integer.toHexString(l_int);
				}
				if (l_bin.length() <= 8)
				{
					int l_int = Integer.parseInt(l_bin, 2);
					l_hex = Integer.toHexString(l_int);
				}
				// Values below 16 get a leading zero so each byte yields two digits, e.g. 10
				// becomes 0a.
				if (l_hex.length()<2)
				{
					l_hex = zero1.concat(l_hex);
				}
			
				B2H = B2H.concat(l_hex);
			}
			return B2H;
		}
	
		
		String HexString_to_CharString(String hexString)
		{
			String output = "";
			
			byte[] temp_output = BCHConvertion(hexString);
			
			for (int i = 0; i < temp_output.length; i++)
			{
				output = output.concat((char) temp_output[i] + "");
				
			}
			
			return output;
		}

}
