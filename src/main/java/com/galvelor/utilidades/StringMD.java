package com.galvelor.utilidades;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringMD {

	public static final String MD5 = "MD5";

	/**
	 * Resumen del texto (bytes UTF-8) con el algoritmo indicado, en hexadecimal en minusculas.
	 */
	public static String getStringMessageDigest(String texto, String algoritmo) {
		byte[] resumen;
		try {
			MessageDigest md = MessageDigest.getInstance(algoritmo);
			resumen = md.digest(texto.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e);
		}

		StringBuilder hex = new StringBuilder();
		for (byte b : resumen) {
			hex.append(Character.forDigit((b >> 4) & 0xf, 16));
			hex.append(Character.forDigit(b & 0xf, 16));
		}
		return hex.toString();
	}

}
