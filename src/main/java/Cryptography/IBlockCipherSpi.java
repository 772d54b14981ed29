package Cryptography;

import java.security.InvalidKeyException;
import java.util.Iterator;

interface IBlockCipherSpi extends Cloneable {

    /** Returns an Array (java.util.Iterator) of supported block sizes [Integer]. */
    Iterator blockSizes();

    /** Returns an Array (java.util.Iterator) of supported key sizes [Integer]. */
    Iterator keySizes();

    /**
    * Creates a "session key" using the user supplied userKey.
    *
    * @param userKey the external key provided by the caller.
    * @param blockSize the block size (in bytes) used in subsequent calls.
    */
    Object makeKey(byte[] userKey, int blockSize) throws InvalidKeyException;

    void encrypt(byte[] in, int inOffset, byte[] out, int outOffset, Object sessionKey, int blockSize);

    void decrypt(byte[] in, int inOffset, byte[] out, int outOffset, Object sessionKey, int blockSize);

    boolean selfTest();
}
