/*
 * Wraps the JDK's single-DES cipher as a block cipher that transforms one 8-byte block per call.
 * makeKey runs first: it screens the key for weak and semi-weak values and returns the key object
 * that encrypt and decrypt take as their session key. No state is kept between calls, because each
 * call builds its own Cipher. selfTest chains makeKey, encrypt and decrypt on a fixed vector and
 * reports any failure as false.
 */
package Cryptography;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;
import javax.crypto.Cipher;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.SecretKeySpec;

/** Single DES on one 8-byte block, handed on to the JDK's "DES/ECB/NoPadding". */
public class DES implements IBlockCipherSpi {

    private static final int BLOCK_SIZE = 8;
    private static final int KEY_SIZE = 8;

    public Iterator blockSizes() {
        return List.of(BLOCK_SIZE).iterator();
    }

    public Iterator keySizes() {
        return List.of(KEY_SIZE).iterator();
    }

    /** Returns the DES key for encrypt/decrypt; refuses a weak or semi-weak key. */
    public Object makeKey(byte[] userKey, int blockSize) throws InvalidKeyException {
        byte[] withParity = userKey.clone();
        for (int i = 0; i < withParity.length; i++) { // DES ignores the parity bits: 0000000000000000 is weak too
            // Each byte is forced to odd parity: the low bit is set when the upper seven bits hold
            // an even count of ones, so 0x00 becomes 0x01 and 0xFE stays 0xFE. isWeak compares
            // whole bytes, so without this a key that differs from a weak key only in its parity
            // bits would pass.
            withParity[i] = (byte) ((withParity[i] & 0xFE) | (Integer.bitCount(withParity[i] & 0xFE) + 1) % 2);
        }
        if (DESKeySpec.isWeak(withParity, 0)) {
            throw new WeakKeyException("weak or semi-weak DES key");
        }
        // The key is built from the caller's bytes, not the parity-fixed copy, and DES treats the
        // two alike. If fewer than 8 bytes were given, isWeak above has already thrown
        // InvalidKeyException.
        return new SecretKeySpec(userKey, 0, KEY_SIZE, "DES");
    }

    public void encrypt(byte[] in, int inOffset, byte[] out, int outOffset, Object sessionKey, int blockSize) {
        crypt(Cipher.ENCRYPT_MODE, in, inOffset, out, outOffset, sessionKey);
    }

    public void decrypt(byte[] in, int inOffset, byte[] out, int outOffset, Object sessionKey, int blockSize) {
        crypt(Cipher.DECRYPT_MODE, in, inOffset, out, outOffset, sessionKey);
    }

    private static void crypt(int mode, byte[] in, int inOffset, byte[] out, int outOffset, Object sessionKey) {
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
            cipher.init(mode, (Key) sessionKey);
            // Exactly one 8-byte block is read from in at inOffset and written to out at
            // outOffset.
            cipher.doFinal(in, inOffset, BLOCK_SIZE, out, outOffset);
        } catch (GeneralSecurityException e) {
            // Wrapping the checked exception lets encrypt and decrypt declare no checked
            // exception; selfTest catches this wrapper.
            throw new IllegalStateException(e);
        }
    }

    /** Runs one known-answer vector both ways. */
    public boolean selfTest() {
        HexFormat hex = HexFormat.of();
        byte[] plain = hex.parseHex("0123456789ABCDEF");
        byte[] cipher = new byte[BLOCK_SIZE];
        byte[] back = new byte[BLOCK_SIZE];
        try {
            Object sessionKey = makeKey(hex.parseHex("133457799BBCDFF1"), BLOCK_SIZE);
            encrypt(plain, 0, cipher, 0, sessionKey, BLOCK_SIZE);
            decrypt(cipher, 0, back, 0, sessionKey, BLOCK_SIZE);
        } catch (InvalidKeyException | IllegalStateException e) {
            return false;
        }
        // The vector passes only if the ciphertext matches the expected block and decryption gives
        // back the plaintext.
        return Arrays.equals(cipher, hex.parseHex("85E813540F0AB405")) && Arrays.equals(back, plain);
    }
}
