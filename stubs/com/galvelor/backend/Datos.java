/*
 * Stand-in for the database of the app's PHP backend: the in-memory state of ServidorBackend
 * (provinces, companies, offer groups, offers, users, coupons, follow records, notifications and
 * each user's copy of them), loaded from the seed file semilla.txt.
 */
package com.galvelor.backend;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Datos {

	static final class Provincia {
		int id;
		String nombre;
	}

	static final class Empresa {
		int id;
		String nombre;
		String email;
		String telefono;
		String web;
		String direccion;
		String pin;
	}

	static final class Grupo {
		int id;
		String titulo;
	}

	static final class Oferta {
		int id;
		Empresa empresa;
		Provincia provincia;
		int idCategoria;
		/** null when the offer is in no group. */
		Grupo grupo;
		int tipo;
		String titulo;
		String descripcion;
		String condiciones;
		String incluye;
		String precioAntes;
		String precioAhora;
		int descuento;
		int unidades;
		String caducidad;
		double lat;
		double lng;
	}

	static final class Usuario {
		int id;
		String nombre;
		String apellidos;
		String email;
		/** MD5 hex of the password. */
		String clave;
	}

	static final class Cupon {
		int id;
		int idUsuario;
		Oferta oferta;
		String codigo;
		String fechaGenerado;
		String fechaCaducidad;
		int estado;
	}

	static final class Notificacion {
		int id;
		String titulo;
		String texto1;
		String texto2;
		boolean conImagen;
		int funcionBoton;
		String destino;
		int referencia;
		String textoBoton;
	}

	/** One user's copy of a notification: its id is the one the app sees, and it keeps the estado. */
	static final class Entrega {
		int id;
		int idUsuario;
		Notificacion notificacion;
		int estado;
	}

	String version = "0";
	final Map<Integer, Provincia> provincias = new LinkedHashMap<Integer, Provincia>();
	final Map<Integer, Empresa> empresas = new LinkedHashMap<Integer, Empresa>();
	final Map<Integer, Grupo> grupos = new LinkedHashMap<Integer, Grupo>();
	final Map<Integer, Oferta> ofertas = new LinkedHashMap<Integer, Oferta>();
	final Map<Integer, Usuario> usuarios = new LinkedHashMap<Integer, Usuario>();
	final Map<Integer, Cupon> cupones = new LinkedHashMap<Integer, Cupon>();
	/** Follow value (1 follows, 2 no longer follows) by "idUsuario|idEmpresa". */
	final Map<String, Integer> seguimientos = new LinkedHashMap<String, Integer>();
	final Map<Integer, Notificacion> notificaciones = new LinkedHashMap<Integer, Notificacion>();
	final Map<Integer, Entrega> entregas = new LinkedHashMap<Integer, Entrega>();

	static Datos cargar(InputStream entrada) throws IOException {
		Datos datos = new Datos();
		BufferedReader lector = new BufferedReader(new InputStreamReader(entrada, StandardCharsets.UTF_8));
		String seccion = "";
		String linea;
		int numero = 0;
		while ((linea = lector.readLine()) != null) {
			numero++;
			linea = linea.trim();
			if (linea.isEmpty() || linea.startsWith("#")) {
				continue;
			}
			if (linea.startsWith("[") && linea.endsWith("]")) {
				seccion = linea.substring(1, linea.length() - 1);
				continue;
			}
			String[] c = linea.split("\\|", -1);
			for (int i = 0; i < c.length; i++) {
				c[i] = c[i].trim();
			}
			try {
				datos.leerFila(seccion, c);
			} catch (RuntimeException e) {
				throw new IOException("semilla.txt, línea " + numero + ": " + e, e);
			}
		}
		// Cada usuario de la semilla recibe ya su copia de las notificaciones
		for (Usuario usuario : datos.usuarios.values()) {
			datos.entregasDe(usuario.id);
		}
		return datos;
	}

	private void leerFila(String seccion, String[] c) {
		switch (seccion) {
		case "version":
			version = c[0];
			break;
		case "provincias":
			Provincia provincia = new Provincia();
			provincia.id = Integer.parseInt(c[0]);
			provincia.nombre = c[1];
			provincias.put(provincia.id, provincia);
			break;
		case "empresas":
			Empresa empresa = new Empresa();
			empresa.id = Integer.parseInt(c[0]);
			empresa.nombre = c[1];
			empresa.email = c[2];
			empresa.telefono = c[3];
			empresa.web = c[4];
			empresa.direccion = c[5];
			empresa.pin = c[6];
			empresas.put(empresa.id, empresa);
			break;
		case "grupos":
			Grupo grupo = new Grupo();
			grupo.id = Integer.parseInt(c[0]);
			grupo.titulo = c[1];
			grupos.put(grupo.id, grupo);
			break;
		case "ofertas":
			Oferta oferta = new Oferta();
			oferta.id = Integer.parseInt(c[0]);
			oferta.empresa = existente(empresas, c[1], "empresa");
			oferta.provincia = existente(provincias, c[2], "provincia");
			oferta.idCategoria = Integer.parseInt(c[3]);
			oferta.grupo = c[4].equals("0") ? null : existente(grupos, c[4], "grupo");
			oferta.tipo = Integer.parseInt(c[5]);
			oferta.titulo = c[6];
			oferta.descripcion = c[7];
			oferta.condiciones = c[8];
			oferta.incluye = c[9];
			oferta.precioAntes = c[10];
			oferta.precioAhora = c[11];
			oferta.descuento = Integer.parseInt(c[12]);
			oferta.unidades = Integer.parseInt(c[13]);
			oferta.caducidad = c[14];
			oferta.lat = Double.parseDouble(c[15]);
			oferta.lng = Double.parseDouble(c[16]);
			ofertas.put(oferta.id, oferta);
			break;
		case "usuarios":
			Usuario usuario = new Usuario();
			usuario.id = Integer.parseInt(c[0]);
			usuario.nombre = c[1];
			usuario.apellidos = c[2];
			usuario.email = c[3];
			usuario.clave = c[4];
			usuarios.put(usuario.id, usuario);
			break;
		case "cupones":
			Cupon cupon = new Cupon();
			cupon.id = Integer.parseInt(c[0]);
			cupon.idUsuario = existente(usuarios, c[1], "usuario").id;
			cupon.oferta = existente(ofertas, c[2], "oferta");
			cupon.codigo = c[3];
			cupon.fechaGenerado = c[4];
			cupon.fechaCaducidad = c[5];
			cupon.estado = Integer.parseInt(c[6]);
			cupones.put(cupon.id, cupon);
			break;
		case "seguimientos":
			seguimientos.put(claveSeguimiento(Integer.parseInt(c[0]), Integer.parseInt(c[1])),
					Integer.parseInt(c[2]));
			break;
		case "notificaciones":
			Notificacion notificacion = new Notificacion();
			notificacion.id = Integer.parseInt(c[0]);
			notificacion.titulo = c[1];
			notificacion.texto1 = c[2];
			notificacion.texto2 = c[3];
			notificacion.conImagen = c[4].equals("si");
			notificacion.funcionBoton = Integer.parseInt(c[5]);
			notificacion.destino = c[6];
			notificacion.referencia = Integer.parseInt(c[7]);
			notificacion.textoBoton = c[8];
			notificaciones.put(notificacion.id, notificacion);
			break;
		default:
			throw new IllegalArgumentException("fila fuera de una sección conocida: [" + seccion + "]");
		}
	}

	private static <T> T existente(Map<Integer, T> tabla, String id, String que) {
		T fila = tabla.get(Integer.parseInt(id));
		if (fila == null) {
			throw new IllegalArgumentException("no hay " + que + " " + id);
		}
		return fila;
	}

	static String claveSeguimiento(int idUsuario, int idEmpresa) {
		return idUsuario + "|" + idEmpresa;
	}

	static int siguienteId(Map<Integer, ?> tabla) {
		int mayor = 0;
		for (int id : tabla.keySet()) {
			mayor = Math.max(mayor, id);
		}
		return mayor + 1;
	}

	/** The user's copies of the notifications, made on first need, in notification order. */
	List<Entrega> entregasDe(int idUsuario) {
		List<Entrega> suyas = new ArrayList<Entrega>();
		for (Notificacion notificacion : notificaciones.values()) {
			Entrega encontrada = null;
			for (Entrega entrega : entregas.values()) {
				if (entrega.idUsuario == idUsuario && entrega.notificacion == notificacion) {
					encontrada = entrega;
				}
			}
			if (encontrada == null) {
				encontrada = new Entrega();
				encontrada.id = siguienteId(entregas);
				encontrada.idUsuario = idUsuario;
				encontrada.notificacion = notificacion;
				entregas.put(encontrada.id, encontrada);
			}
			suyas.add(encontrada);
		}
		return suyas;
	}

	/** Available offers of the offer's group (the offer alone when it has no group). */
	int ofertasDisponiblesDelGrupo(Oferta oferta) {
		if (oferta.grupo == null) {
			return 1;
		}
		int cuantas = 0;
		for (Oferta otra : ofertas.values()) {
			if (otra.grupo == oferta.grupo && otra.unidades > 0) {
				cuantas++;
			}
		}
		return cuantas;
	}
}
