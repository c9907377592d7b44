package com.galvelor.utilidades;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import com.galvelor.jsonparser.JsonOfertas;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class JSONParser {

	/**
	 * Envia los parametros por POST y devuelve la respuesta como JSONObject, o uno vacio si falla
	 * la peticion o la respuesta no es un objeto JSON: quien lo lee cae en su JSONException.
	 */
	public JSONObject getJSONFromUrlWithParams(String url, List<NameValuePair> params) {
		HttpURLConnection conexion = null;
		try {
			StringBuilder cuerpo = new StringBuilder();
			for (NameValuePair par : params) {
				if (cuerpo.length() > 0) {
					cuerpo.append('&');
				}
				cuerpo.append(URLEncoder.encode(par.getName(), "UTF-8"));
				if (par.getValue() != null) {
					cuerpo.append('=');
					cuerpo.append(URLEncoder.encode(par.getValue(), "UTF-8"));
				}
			}
			byte[] datos = cuerpo.toString().getBytes("UTF-8");

			conexion = (HttpURLConnection) new URL(url).openConnection();
			conexion.setRequestMethod("POST");
			conexion.setDoOutput(true);
			conexion.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conexion.setFixedLengthStreamingMode(datos.length);

			OutputStream out = conexion.getOutputStream();
			try {
				out.write(datos);
			} finally {
				out.close();
			}

			return new JSONObject(JsonOfertas.leerRespuesta(conexion));
		} catch (Exception e) {
			return new JSONObject();
		} finally {
			if (conexion != null) {
				conexion.disconnect();
			}
		}
	}

}
