/*
 * Checks ST_encrypt and ST_decrypt against results computed independently with the JDK's DESede
 * cipher, and checks DES through its self-test and its refusal of weak keys. tripleDesCbc is the
 * shared reference: each test builds an expected hex string with it and compares that string to
 * the output of the class under test. A weak first key half is expected to be refused with
 * IllegalArgumentException.
 */
package Cryptography;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HexFormat;
import java.util.Properties;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;

class CryptographyTest {

    private static final HexFormat HEX = HexFormat.of();
    private static final String KEY = "0123456789ABCDEFFEDCBA9876543210";

    /** Two-key Triple-DES-CBC, zero IV, of whole blocks, by the JDK. */
    private static byte[] tripleDesCbc(String key, byte[] data) throws Exception {
        // Appending the first 8 bytes makes the 24-byte key K1 K2 K1, so a 32-hex-digit key works
        // as two-key Triple DES. Because NoPadding is used, data must be a multiple of 8 bytes.
        byte[] k = HEX.parseHex(key + key.substring(0, 16));
        Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DESede"), new IvParameterSpec(new byte[8]));
        return cipher.doFinal(data);
    }

    @Test
    void encryptPrefixesPaddingCountToTripleDesCbcOfZeroPaddedText() throws Exception {
        // 10 bytes pad 12 hex digits, 7 bytes pad 2, 16 bytes pad none
        for (String text : new String[] {"Hello card", "Hi card", "Hello SIM card!!"}) {
            byte[] plain = text.getBytes();
            // The outer modulo turns a length that is already a multiple of 8 into zero padding
            // instead of a whole extra block.
            int padBytes = (8 - plain.length % 8) % 8;
            // The prefix counts the padding in hex digits and is written as two decimal digits, so
            // 6 pad bytes give the prefix 12.
            String expected = String.format("%02d", 2 * padBytes)
                    + HEX.formatHex(tripleDesCbc(KEY, Arrays.copyOf(plain, plain.length + padBytes)));
            assertEquals(expected, new ST_encrypt().encrypt(text, KEY), text);
        }
        // a weak key half is refused, not used to give a ciphertext of zeros
        assertThrows(IllegalArgumentException.class, () -> new ST_encrypt().encrypt("Hello card", "0000000000000000FEDCBA9876543210"));
    }

    @Test
    void decryptGivesBackTheEncryptedText() {
        // Non-ASCII letters make the round trip cover characters beyond ASCII.
        String cipher = new ST_encrypt().encrypt("Grüße, café", KEY);
        assertEquals("Grüße, café", new ST_decrypt().st_decrypt(cipher, KEY));
        assertThrows(IllegalArgumentException.class, () -> new ST_decrypt().st_decrypt(cipher, "0000000000000000FEDCBA9876543210"));
    }

    @Test
    void defaultSystemKeysDecryptByIccidWhatEncryptMade() {
        String iccid = "89014103211118510720";
        assertEquals("Hello card", new ST_decrypt().st_decrypt(new ST_encrypt().encrypt("Hello card", iccid), iccid));
    }

    @Test
    void generatekeySysIsTripleDesCbcOfIccidUnderTheSystemKeys() throws Exception {
        String iccid = "89014103211118510720";
        // The 20-digit ICCID is 10 bytes; the 6 appended bytes make 16, which is two whole blocks
        // as NoPadding requires.
        String expected = HEX.formatHex(tripleDesCbc("1122334455667788AABBCCDDEEFF0011", HEX.parseHex(iccid + "200000000000")));
        assertEquals(expected, new ST_encrypt("1122334455667788", "AABBCCDDEEFF0011").generatekey_sys(iccid));
        assertEquals(expected, new ST_decrypt("1122334455667788", "AABBCCDDEEFF0011").generatekey_sys(iccid));

        // the no-argument constructors take the system keys from the setting, not from the source
        Properties setting = new Properties();
        // The resource is resolved next to the Cryptography package classes, and Key1 and Key2 are
        // then joined into the 32-hex-digit key.
        setting.load(ST_encrypt.class.getResourceAsStream("system-keys.properties"));
        expected = HEX.formatHex(tripleDesCbc(setting.getProperty("Key1") + setting.getProperty("Key2"), HEX.parseHex(iccid + "200000000000")));
        assertEquals(expected, new ST_encrypt().generatekey_sys(iccid));
        assertEquals(expected, new ST_decrypt().generatekey_sys(iccid));
        // Both classes must also refuse a weak first half when deriving a card key.
        assertThrows(IllegalArgumentException.class, () -> new ST_encrypt("0000000000000000", "AABBCCDDEEFF0011").generatekey_sys(iccid));
        assertThrows(IllegalArgumentException.class, () -> new ST_decrypt("0000000000000000", "AABBCCDDEEFF0011").generatekey_sys(iccid));
    }

    @Test
    void desPassesItsSelfTestAndRefusesWeakKeys() {
        DES des = new DES();
        assertTrue(des.selfTest());
        // the weak key 0101010101010101 with its parity bits cleared
        assertThrows(WeakKeyException.class, () -> des.makeKey(HEX.parseHex("0000000000000000"), 8));
    }
}
