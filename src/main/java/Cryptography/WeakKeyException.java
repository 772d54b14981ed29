/*
 * Checked key exception subtype, caught wherever InvalidKeyException is handled.
 */
package Cryptography;

import java.security.InvalidKeyException;

public class WeakKeyException extends InvalidKeyException {
	public WeakKeyException() {
		super();
	}

	public WeakKeyException(String msg) {
		super(msg);
	}
}
