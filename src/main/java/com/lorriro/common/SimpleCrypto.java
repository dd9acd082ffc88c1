package com.lorriro.common;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption keyed by a shared key string. The result is URL-safe Base64 text of the random
 * IV followed by the cipher text, so it passes a URL query and an XML text node unchanged.
 */
public class SimpleCrypto {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	public static String encrypt(String key, String cleartext) throws Exception {
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(cleartext.getBytes(StandardCharsets.UTF_8));
		byte[] result = Arrays.copyOf(iv, iv.length + encrypted.length);
		System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(result);
	}

	public static String decrypt(String key, String encrypted) throws Exception {
		byte[] data = Base64.getUrlDecoder().decode(encrypted);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new IvParameterSpec(data, 0, 16));
		return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
	}

	private static SecretKeySpec secretKey(String key) throws Exception {
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(hash, 0, 16, "AES");
	}
}
