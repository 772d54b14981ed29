/*
 * Decrypts hex-encoded text with two-key triple DES in CBC mode, and derives a per-card key from a
 * 20-character iccid. st_decrypt either uses its second argument directly as a 32-hex-character
 * key or obtains one from generatekey_sys, which CBC-encrypts the padded iccid under the instance
 * keys Key1 and Key2. Each 8-byte block is run through the DES object and XORed with the previous
 * cipher block. The joined hex is then trimmed and decoded to text. Between steps, values move as
 * hex strings or byte arrays through BCHConvertion, Byte_to_HexString and xor.
 */
package Cryptography;

import java.security.InvalidKeyException;
import java.util.Properties;

public class ST_decrypt {

    /**
     * Key1 and Key2 hold the hex form of the first and second DES keys. Only generatekey_sys reads
     * them, through BCHConvertion, where a null value ends in IllegalArgumentException.
     */
    String Key1 = "";
    String Key2 = "";

    public ST_decrypt() {
        Properties systemKeys = ST_encrypt.systemKeys();
        Key1 = systemKeys.getProperty("Key1");
        Key2 = systemKeys.getProperty("Key2");
    }

    public ST_decrypt(String Key1, String Key2) {
        this.Key1 = Key1;
        this.Key2 = Key2;
    }

    /**
     * Cipher_Text is two decimal digits giving the filler count, followed by hex blocks of 16
     * characters. iccid is either a 20-character value to derive the key from or a ready key of at
     * least 32 hex characters.
     */
    public String st_decrypt(String Cipher_Text, String iccid) {

        DES des = new DES();

        String output = "";
        String data = "";
        String cipherdata = "";

        String keys = "";
        String key1 = "";
        String key2 = "";
        String xored = "";
        String temp3 = "";

        String IV = "0000000000000000";  // IV - used for XOR next block

        // A 20-character iccid yields 32 hex characters through generatekey_sys. Any other length
        // is taken as the key itself, and one shorter than 32 makes the substring below throw.
        if (iccid.length() == 20) { // When iccid is passed for key generation
            keys = generatekey_sys(iccid);
        }

        else {
            keys = iccid;
        }

        //		 Key-store generation1
        key1 = keys.substring(0, 16);
        key2 = keys.substring(16, 32);

        byte[] tempstore1 = new byte[8]; // de ept
        byte[] tempstore2 = new byte[8]; // en
        byte[] tempstore3 = new byte[8];  // de-ept

        byte[] k1 = BCHConvertion(key1);
        byte[] k2 = BCHConvertion(key2);
        // k3 is k1, so the three DES passes use only 16 bytes of key material.
        byte[] k3 = k1;

        // Example: "02" followed by 32 hex characters gives clen 32, two loop passes and filler 2.
        // The hex part must be a multiple of 16 characters, otherwise the last substring throws
        // StringIndexOutOfBoundsException.
        int clen = Cipher_Text.length() - 2;   // First two characters hold the filler length

        int filler = Integer.parseInt(Cipher_Text.substring(0, 2));

        data = Cipher_Text.substring(2);
        for (int subst = 0; subst < clen; subst = subst + 16) {
            cipherdata = data.substring(subst, subst + 16);

            byte[] Cdata = BCHConvertion(cipherdata);

            // Decrypting with k1, encrypting with k2 and decrypting with k3 undoes an
            // encrypt-decrypt-encrypt pass made with the same keys. A session key is made from
            // each key on every block.
            try {

                // D - E - D

                des.decrypt(Cdata, 0, tempstore1, 0, des.makeKey(k1, k1.length), 8);
                des.encrypt(tempstore1, 0, tempstore2, 0, des.makeKey(k2, k2.length), 8);
                des.decrypt(tempstore2, 0, tempstore3, 0, des.makeKey(k3, k3.length), 8);

            } catch (InvalidKeyException e) {
                // A key rejected by makeKey is printed and rethrown unchecked, so st_decrypt
                // declares no checked exception.
                e.printStackTrace();
                throw new IllegalArgumentException(e);
            }

            temp3 = Byte_to_HexString(tempstore3);     // Converting byte array to hex string
            // CBC step: the plaintext block is the triple-DES output XORed with the previous
            // cipher block, or with sixteen zero digits for the first block.
            xored = xor(IV, temp3);								// XOR FN

            // The raw cipher block, not the decrypted output, is kept for the next XOR, as CBC
            // decryption needs.
            IV = cipherdata;							// IV will used for  next loop

            output = output.concat(xored);

        }

        // filler counts hex characters, not bytes. With 16 output characters and filler 2, 14
        // remain, which is 7 bytes.
        output = output.substring(0, output.length() - filler);  // Removing filler bytes which is added during encryption and return

        output = HexString_to_CharString(output);    // Converting Hex string to Char string

        return output;


    }


    /**
     * Parses two hex characters at a time into one byte, so "ff" becomes (byte) -1 through the
     * narrowing cast. An empty string gives an empty array. Odd length, a non-hex pair or null all
     * end in IllegalArgumentException, since every Exception in the try is caught.
     */
    byte[] BCHConvertion(String strBCHMesg) {

        try {
            byte[] szBinMsg = new byte[strBCHMesg.length() / 2];
            int i = 0, iHexVal;
            String strTemp;

            while (strBCHMesg.length() > 0) {
                strTemp = strBCHMesg.substring(0, 2);
                strBCHMesg = strBCHMesg.substring(2);
                iHexVal = Integer.parseInt(strTemp, 16);
                szBinMsg[i] = (byte) iHexVal;
                i++;
            }

            return szBinMsg;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new IllegalArgumentException("not a hex string", ex);
        }

    }

    /**
     * XORs the first 16 hex digits of two strings digit by digit and returns 16 lowercase hex
     * digits. Either input shorter than 16 throws, and characters beyond 16 are ignored.
     */
    String xor(String hex1, String hex2) {

        String Xhex = "";
        String temphex = "";

        String tohex1 = hex1;
        String tobin1 = "";

        String tohex2 = hex2;
        String tobin2 = "";

        for (int i = 0; i <= 15; i++) {

            int toint = Integer.parseInt(tohex1.substring(0, 1), 16);

            tobin1 = Integer.toBinaryString(toint);
            tohex1 = tohex1.substring(1);


            toint = Integer.parseInt(tohex2.substring(0, 1), 16);

            tobin2 = Integer.toBinaryString(toint);
            tohex2 = tohex2.substring(1);

            String zero1 = "0";
            String zero2 = "00";
            String zero3 = "000";

            String temp_bin = "";
            String temp_bit = "";
            String Xbin = "";

            // Integer.toBinaryString drops leading zeros, so the shorter bit string is left-padded
            // to the length of the longer one; the gap is at most 3 because a digit needs 1 to 4
            // bits. Example: 'a' is 1010 and '3' is 11, padded to 0011, giving 1001, which is hex
            // 9.
            if (tobin1.length() < tobin2.length()) {

                int d = tobin2.length() - tobin1.length();

                if (d == 1)
                    temp_bin = zero1.concat(tobin1);
                if (d == 2)
                    temp_bin = zero2.concat(tobin1);
                if (d == 3)
                    temp_bin = zero3.concat(tobin1);

                for (int j = 0; j < temp_bin.length(); j++) {

                    if (temp_bin.charAt(j) == tobin2.charAt(j))
                        temp_bit = "0";
                    else
                        temp_bit = "1";

                    Xbin = Xbin.concat(temp_bit);

                }

            } else if (tobin1.length() > tobin2.length()) {
                int d = tobin1.length() - tobin2.length();

                if (d == 1)
                    temp_bin = zero1.concat(tobin2);
                if (d == 2)
                    temp_bin = zero2.concat(tobin2);
                if (d == 3)
                    temp_bin = zero3.concat(tobin2);

                for (int j = 0; j < temp_bin.length(); j++) {

                    if (temp_bin.charAt(j) == tobin1.charAt(j))
                        temp_bit = "0";
                    else
                        temp_bit = "1";

                    Xbin = Xbin.concat(temp_bit);
                }
            } else {
                for (int j = 0; j < tobin1.length(); j++) {

                    if (tobin1.charAt(j) == tobin2.charAt(j))
                        temp_bit = "0";
                    else
                        temp_bit = "1";

                    Xbin = Xbin.concat(temp_bit);
                }

            }

            // Xbin is the bits of one digit, 0 to f, so each pass appends exactly one character,
            // and equal digits give "0".
            int tempint = Integer.parseInt(Xbin, 2);
            temphex = Integer.toHexString(tempint);
            Xhex = Xhex.concat(temphex);

        }


        return Xhex;
    }

    /**
     * Derives a 32-hex-character key by appending "200000000000" to iccid and CBC-encrypting the
     * two 8-byte blocks with encrypt-decrypt-encrypt under Key1, Key2 and Key1 again, from a zero
     * IV. The characters of iccid must be hex digits for xor to parse them, and 20 of them exactly
     * fill the 32 characters split below.
     */
    public String generatekey_sys(String iccid) {

        String temp = "";
        String output = "";
        String data = "";
        String cipher_data = "";

        byte[] tempstore1 = new byte[8];   // triple DES operations
        byte[] tempstore2 = new byte[8];
        byte[] tempstore3 = new byte[8];

        String xored = "";

        String IV = "0000000000000000";

        byte[] k1 = BCHConvertion(Key1);  // Key store 1 is converted
        byte[] k2 = BCHConvertion(Key2);  // Key store 2 is converted
        byte[] k3 = k1;

        String padd = "200000000000";

        data = iccid.concat(padd);       //  Adding 6 bytes



        // E - D - E
        // DES CBC Encrypt  TO GENERATE 2 KEYS
        // 1st 8-byte data and IV

        cipher_data = data.substring(0, 16);

        xored = xor(IV, cipher_data);

        byte[] xored1 = BCHConvertion(xored);

        DES des = new DES();
        try {
            des.encrypt(xored1, 0, tempstore1, 0, des.makeKey(k1, k1.length), 8);
            des.decrypt(tempstore1, 0, tempstore2, 0, des.makeKey(k2, k2.length), 8);
            des.encrypt(tempstore2, 0, tempstore3, 0, des.makeKey(k3, k3.length), 8);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            throw new IllegalArgumentException(e);
        }

        temp = Byte_to_HexString(tempstore3);

        // WKey 2nd half
        // DES CBC Encrypt
        cipher_data = data.substring(16, 32);


        output = temp;    // WKey- 1st half
        // The first cipher block is XORed into the second block before it is encrypted, chaining
        // the two as CBC encryption requires.
        IV = temp;               // IV- xoring with next block for encryption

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

        return output;
    }

    /**
     * Formats each byte as two lowercase hex digits. A negative byte sign-extends to a 32-bit
     * binary string, so only its last 8 bits are parsed: -1 gives "ff". A non-negative byte such
     * as 5 gives "101", then "5", padded to "05".
     */
    String Byte_to_HexString(byte temp[]) {
        String B2H = "";
        int int2bin;
        for (int i = 0; i < temp.length; i++) {
            int2bin = temp[i];
            String l_hex = "";


            String zero1 = "0";
            int l_int;
            String l_bin = Integer.toBinaryString(int2bin);
            if (l_bin.length() > 8) {
                l_int = Integer.parseInt(l_bin.substring(24), 2);
                l_hex = Integer.toHexString(l_int);
            }

            if (l_bin.length() <= 8) {
                l_int = Integer.parseInt(l_bin, 2);
                l_hex = Integer.toHexString(l_int);
            }

            if (l_hex.length() < 2)
                l_hex = zero1.concat(l_hex);

            B2H = B2H.concat(l_hex);
        }
        return B2H;
    }

    /**
     * Fails with IllegalArgumentException if removing the filler left an odd number of hex
     * characters.
     */
    String HexString_to_CharString(String hexString) {
        byte[] temp_output = BCHConvertion(hexString);

        return new String(temp_output);    // decoded in the platform charset, as ST_encrypt's getBytes() encoded it
    }
}
