package com.galvelor.jsonparser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class JsonOfertas {

	/**
	 * Devuelve el cuerpo de la respuesta a un GET, o null si la peticion falla o el codigo no es
	 * 2xx.
	 */
	public String getJSONFromUrl(String url) {
		HttpURLConnection conexion = null;
		try {
			conexion = (HttpURLConnection) new URL(url).openConnection();
			conexion.setRequestMethod("GET");

			return leerRespuesta(conexion);
		} catch (Exception e) {
			return null;
		} finally {
			if (conexion != null) {
				conexion.disconnect();
			}
		}
	}

	/** El cuerpo de la respuesta en UTF-8, o null si el codigo no es 2xx. */
	public static String leerRespuesta(HttpURLConnection conexion) throws Exception {
		int codigo = conexion.getResponseCode();
		if (codigo < 200 || codigo > 299) {
			return null;
		}

		InputStream in = conexion.getInputStream();
		ByteArrayOutputStream respuesta = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[4096];
			int leidos;
			while ((leidos = in.read(buffer)) != -1) {
				respuesta.write(buffer, 0, leidos);
			}
		} finally {
			in.close();
		}
		return respuesta.toString("UTF-8");
	}

}
