/*
 * Stand-in for the PHP backend's json_encode: writes the answers of ServidorBackend as JSON text,
 * by hand (JDK only). Values are String, Number, Boolean, null, Map (an object, in its order) and
 * List (an array).
 */
package com.galvelor.backend;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {

	private Json() {
	}

	/** An object from name/value pairs, kept in the order given. */
	static Map<String, Object> objeto(Object... pares) {
		Map<String, Object> objeto = new LinkedHashMap<String, Object>();
		for (int i = 0; i < pares.length; i += 2) {
			objeto.put((String) pares[i], pares[i + 1]);
		}
		return objeto;
	}

	static String escribir(Object valor) {
		StringBuilder texto = new StringBuilder();
		escribir(texto, valor);
		return texto.toString();
	}

	private static void escribir(StringBuilder texto, Object valor) {
		if (valor == null) {
			texto.append("null");
		} else if (valor instanceof String) {
			escribirCadena(texto, (String) valor);
		} else if (valor instanceof Number || valor instanceof Boolean) {
			// Infinity and NaN come out as bare words, which are not JSON; PHP's json_encode fails
			// on them instead.
			texto.append(valor);
		} else if (valor instanceof Map) {
			texto.append('{');
			boolean primero = true;
			for (Map.Entry<?, ?> entrada : ((Map<?, ?>) valor).entrySet()) {
				if (!primero) {
					texto.append(',');
				}
				primero = false;
				escribirCadena(texto, (String) entrada.getKey());
				texto.append(':');
				escribir(texto, entrada.getValue());
			}
			texto.append('}');
		} else if (valor instanceof List) {
			texto.append('[');
			boolean primero = true;
			for (Object elemento : (List<?>) valor) {
				if (!primero) {
					texto.append(',');
				}
				primero = false;
				escribir(texto, elemento);
			}
			texto.append(']');
		} else {
			throw new IllegalArgumentException("Sin forma JSON: " + valor.getClass());
		}
	}

	private static void escribirCadena(StringBuilder texto, String cadena) {
		texto.append('"');
		for (int i = 0; i < cadena.length(); i++) {
			char c = cadena.charAt(i);
			switch (c) {
			case '"':
				texto.append("\\\"");
				break;
			case '\\':
				texto.append("\\\\");
				break;
			case '\n':
				texto.append("\\n");
				break;
			case '\r':
				texto.append("\\r");
				break;
			case '\t':
				texto.append("\\t");
				break;
			case '\b':
				texto.append("\\b");
				break;
			case '\f':
				texto.append("\\f");
				break;
			default:
				// Los demás caracteres de control, y los separadores de línea que algunos
				// lectores de JavaScript no admiten, van como \\uXXXX
				if (c < 0x20 || c == '\u2028' || c == '\u2029') {
					texto.append(String.format("\\u%04x", (int) c));
				} else {
					texto.append(c);
				}
			}
		}
		texto.append('"');
	}
}
