/*
 * Encrypts and decrypts strings with Triple DES in ECB mode under one fixed 24-byte key, and
 * Base64-encodes the cipher bytes without line breaks. desDecode reverses desAndCBase64. Each call
 * builds its own Cipher, so no state is shared.
 */
package com.norrenex.intelcontrol_sdk.util;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import android.util.Base64;

/**
 * 3DES加解密：机顶盒ID为 desAndCBase64(mac + "OCN")
 */
public class Des3 {
	private static final String ALGORITHM = "DESede";
	private static final String TRANSFORMATION = "DESede/ECB/PKCS5Padding";
	// 24字节密钥
	private static final byte[] SECRET = "norrenexIntelControl2026"
			.getBytes(StandardCharsets.US_ASCII);

	/**
	 * 加密后Base64编码
	 */
	public static String desAndCBase64(String plainText) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(SECRET, ALGORITHM));
		// PKCS5 pads to 8-byte blocks. A 15-character text such as a 12-digit MAC plus "OCN"
		// becomes 16 bytes, which is 24 Base64 characters.
		byte[] data = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	/**
	 * Base64解码后解密
	 */
	public static String desDecode(String encryptText) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(SECRET, ALGORITHM));
		byte[] data = cipher.doFinal(Base64.decode(encryptText, Base64.NO_WRAP));
		return new String(data, StandardCharsets.UTF_8);
	}
}
