/*
 * Encrypts and decrypts MAPI message bodies and URL-encodes form values. The AES key is recomputed
 * on every call from a fixed seed string, so both directions always agree on it. MapiEncrypt puts
 * a random IV in front of the cipher text, and MapiDecrypt splits that IV off again before
 * decrypting. Both cipher methods treat the Base64 text as one NO_WRAP line.
 */
package com.welbelor.mocaa;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * MAPI body crypto: AES/CBC/PKCS5 with a fresh IV per message; the text form is
 * Base64(IV followed by the cipher text).
 */
class MocaaSecHelper {
	private static final String kTRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final String kKEY_SEED = "com.welbelor.mocaa.mapi.v2";
	private static final int kIV_LENGTH = 16;

	private static SecretKeySpec getKey() throws GeneralSecurityException {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(kKEY_SEED.getBytes(StandardCharsets.UTF_8));
		// Keeps the first 16 of SHA-256's 32 bytes, which gives an AES-128 key.
		return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
	}

	static String MapiEncrypt(String plain) {
		try {
			byte[] iv = new byte[kIV_LENGTH];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(kTRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, getKey(), new IvParameterSpec(iv));
			// PKCS5 pads to the next multiple of 16 bytes, so 20 bytes of text become 32; with the
			// IV the message is 48 bytes, which Base64 turns into 64 characters.
			byte[] encrypted = cipher.doFinal(WZParamUtils.toSafeString(plain).getBytes(StandardCharsets.UTF_8));
			// copyOf widens the IV array to the full length so the cipher text can be copied in
			// right after it.
			byte[] message = Arrays.copyOf(iv, kIV_LENGTH + encrypted.length);
			System.arraycopy(encrypted, 0, message, kIV_LENGTH, encrypted.length);
			return Base64.encodeToString(message, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** An empty text stays empty, so an empty response reads as a non-JSON body. */
	static String MapiDecrypt(String cipherText) throws GeneralSecurityException {
		if (cipherText == null || cipherText.isEmpty()) {
			return cipherText;
		}
		byte[] message;
		try {
			message = Base64.decode(cipherText, Base64.NO_WRAP);
		} catch (IllegalArgumentException e) {
			// Malformed Base64 is rethrown as GeneralSecurityException, so callers handle a single
			// exception type.
			throw new GeneralSecurityException(e);
		}
		// Rejects input with no bytes after the IV; lengths that are not a whole number of blocks
		// then fail inside doFinal.
		if (message.length <= kIV_LENGTH) {
			throw new GeneralSecurityException("cipher text too short");
		}
		Cipher cipher = Cipher.getInstance(kTRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, getKey(), new IvParameterSpec(message, 0, kIV_LENGTH));
		byte[] plain = cipher.doFinal(message, kIV_LENGTH, message.length - kIV_LENGTH);
		return new String(plain, StandardCharsets.UTF_8);
	}

	static String encodeURL(String s) {
		try {
			// Form-style encoding, so a space becomes '+'.
			return URLEncoder.encode(WZParamUtils.toSafeString(s), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private MocaaSecHelper() {}
}
