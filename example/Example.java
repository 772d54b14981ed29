import Cryptography.ST_decrypt;
import Cryptography.ST_encrypt;

/** Encrypts a text for a card, given its ICCID or a 32-hex-digit key, and decrypts it back. */
public class Example {
    public static void main(String[] args) {
        String text = args[0];
        String iccidOrKey = args[1];
        ST_encrypt encrypter = new ST_encrypt();
        if (iccidOrKey.length() == 20) {
            System.out.println("card key:   " + encrypter.generatekey_sys(iccidOrKey));
        }
        String cipher = encrypter.encrypt(text, iccidOrKey);
        System.out.println("ciphertext: " + cipher);
        System.out.println("decrypted:  " + new ST_decrypt().st_decrypt(cipher, iccidOrKey));
    }
}
