/*
 * Stand-in for the app's PHP web backend (Utilidades.getUrlBase() + "/mobile/services/..."): a
 * plain HTTP server on the JDK's com.sun.net.httpserver that answers every endpoint the app calls
 * (offers, provinces, users, coupons, following, notifications) from an in-memory state loaded
 * from semilla.txt, plus the offer and notification images under /imagenes/. See
 * shared/backend.md. Start it with `java -cp target/classes com.galvelor.backend.ServidorBackend [puerto]`.
 */
package com.galvelor.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.Collator;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class ServidorBackend {

	private static final String RUTA_SERVICIOS = "/mobile/services/";
	private static final String RUTA_IMAGENES = "/imagenes/";
	private static final Pattern IMAGEN = Pattern.compile("(oferta|notificacion)_(\\d+)\\.png");
	/** Las fechas de ofertas y cupones, tal como la app las muestra. */
	private static final DateTimeFormatter FECHA = DateTimeFormatter.ofPattern("dd/MM/yyyy");
	private static final String LETRAS = "abcdefghjkmnpqrstuvwxyz23456789";
	private static final double RADIO_TIERRA_KM = 6371.0;
	private static final AtomicInteger CORREOS = new AtomicInteger();

	private final HttpServer servidor;
	private final ExecutorService hilos;
	private final Datos datos;
	private final SecureRandom azar = new SecureRandom();

	private ServidorBackend(HttpServer servidor, ExecutorService hilos, Datos datos) {
		this.servidor = servidor;
		this.hilos = hilos;
		this.datos = datos;
	}

	/** Starts a server on 127.0.0.1 at that port (0 for a free one), with the seed's state. */
	public static ServidorBackend iniciar(int puerto) {
		if (System.getProperty("java.awt.headless") == null) {
			System.setProperty("java.awt.headless", "true");
		}
		try {
			Datos datos;
			try (InputStream semilla = ServidorBackend.class.getResourceAsStream("semilla.txt")) {
				if (semilla == null) {
					throw new IOException("semilla.txt no está en el classpath junto a ServidorBackend");
				}
				datos = Datos.cargar(semilla);
			}
			HttpServer servidor = HttpServer.create(
					new InetSocketAddress(InetAddress.getByName("127.0.0.1"), puerto), 0);
			ExecutorService hilos = Executors.newCachedThreadPool(tarea -> {
				Thread hilo = new Thread(tarea, "servidor-backend");
				hilo.setDaemon(true);
				return hilo;
			});
			ServidorBackend backend = new ServidorBackend(servidor, hilos, datos);
			servidor.createContext(RUTA_SERVICIOS, backend::atenderServicio);
			servidor.createContext(RUTA_IMAGENES, backend::atenderImagen);
			servidor.setExecutor(hilos);
			servidor.start();
			return backend;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public int getPuerto() {
		return servidor.getAddress().getPort();
	}

	public String getUrlBase() {
		return "http://127.0.0.1:" + getPuerto();
	}

	public void detener() {
		servidor.stop(0);
		hilos.shutdownNow();
	}

	public static void main(String[] args) {
		int puerto = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		ServidorBackend backend = iniciar(puerto);
		System.out.println(backend.getUrlBase());
	}

	// ---------------------------------------------------------------- HTTP

	private void atenderServicio(HttpExchange intercambio) throws IOException {
		try {
			String ruta = intercambio.getRequestURI().getPath().substring(RUTA_SERVICIOS.length());
			Map<String, String> p = leerParametros(intercambio);
			String base = urlBaseDe(intercambio);
			Object respuesta;
			boolean conocida = true;
			synchronized (datos) {
				switch (ruta) {
				case "ofertas/get-ofertas.php":
					respuesta = getOfertas(p, base);
					break;
				case "ofertas/get-ofertas-agrupadas.php":
					respuesta = getOfertasAgrupadas(p, base);
					break;
				case "ofertas/get_oferta_notificacion.php":
					respuesta = getOfertaNotificacion(p, base);
					break;
				case "provincias/get_provincias_activas.php":
					respuesta = getProvinciasActivas();
					break;
				case "usuario/insert_usuario.php":
					respuesta = insertUsuario(p);
					break;
				case "usuario/is_emai_inuse.php":
					respuesta = Json.objeto("respuesta", buscarPorEmail(p.get("email")) != null ? "1" : "0");
					break;
				case "usuario/login_usuario.php":
					respuesta = loginUsuario(p);
					break;
				case "usuario/getusuario_byid.php":
					respuesta = getUsuarioPorId(p);
					break;
				case "usuario/getusuario_byemail.php":
					Datos.Usuario porEmail = buscarPorEmail(p.get("email"));
					respuesta = Json.objeto("id", porEmail != null ? String.valueOf(porEmail.id) : "0");
					break;
				case "usuario/updatepassword_byid.php":
					respuesta = actualizarPassword(p);
					break;
				case "usuario/nueva_password_byemail.php":
					respuesta = nuevaPassword(p);
					break;
				case "cupones/adquirir-cupones.php":
					respuesta = adquirirCupon(p);
					break;
				case "cupones/get-cupones.php":
					respuesta = getCupones(p, base);
					break;
				case "cupones/canjear-cupones.php":
					respuesta = canjearCupon(p);
					break;
				case "seguimiento/get_seguimiento_empresa.php":
					respuesta = getSeguimiento(p);
					break;
				case "seguimiento/insert_seguimiento_empresa.php":
					respuesta = insertSeguimiento(p);
					break;
				case "seguimiento/update_seguimiento_empresa.php":
					respuesta = updateSeguimiento(p);
					break;
				case "seguimiento/get_empresas_seguimiento.php":
					respuesta = getEmpresasSeguidas(p);
					break;
				case "notificaciones/get_notificaciones.php":
					respuesta = getNotificaciones(p, base);
					break;
				case "notificaciones/update_notificacion.php":
					respuesta = updateNotificacion(p);
					break;
				default:
					respuesta = Json.objeto("error", "No existe el servicio " + ruta);
					conocida = false;
				}
			}
			enviar(intercambio, conocida ? 200 : 404, "application/json; charset=UTF-8",
					Json.escribir(respuesta).getBytes(StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			enviar(intercambio, 500, "application/json; charset=UTF-8",
					Json.escribir(Json.objeto("error", e.toString())).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** /imagenes/oferta_ID.png and /imagenes/notificacion_ID.png: a small PNG of one colour per id. */
	private void atenderImagen(HttpExchange intercambio) throws IOException {
		Matcher nombre = IMAGEN.matcher(intercambio.getRequestURI().getPath().substring(RUTA_IMAGENES.length()));
		boolean existe = false;
		int id = 0;
		if (nombre.matches()) {
			try {
				id = Integer.parseInt(nombre.group(2));
			} catch (NumberFormatException e) {
				id = -1;
			}
			synchronized (datos) {
				if (nombre.group(1).equals("oferta")) {
					existe = datos.ofertas.containsKey(id);
				} else {
					Datos.Notificacion notificacion = datos.notificaciones.get(id);
					existe = notificacion != null && notificacion.conImagen;
				}
			}
		}
		if (!existe) {
			enviar(intercambio, 404, "text/plain; charset=UTF-8",
					"No existe esa imagen".getBytes(StandardCharsets.UTF_8));
			return;
		}
		float tono = (id * 0.618034f) % 1f;
		Color color = Color.getHSBColor(tono, nombre.group(1).equals("oferta") ? 0.55f : 0.3f, 0.9f);
		BufferedImage imagen = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < imagen.getWidth(); x++) {
			for (int y = 0; y < imagen.getHeight(); y++) {
				imagen.setRGB(x, y, color.getRGB());
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(imagen, "png", png);
		enviar(intercambio, 200, "image/png", png.toByteArray());
	}

	private static void enviar(HttpExchange intercambio, int codigo, String tipo, byte[] cuerpo)
			throws IOException {
		intercambio.getResponseHeaders().set("Content-Type", tipo);
		intercambio.sendResponseHeaders(codigo, cuerpo.length);
		try (OutputStream salida = intercambio.getResponseBody()) {
			salida.write(cuerpo);
		}
	}

	/** The address the client used, for the image URLs (its Host header). */
	private String urlBaseDe(HttpExchange intercambio) {
		String host = intercambio.getRequestHeaders().getFirst("Host");
		return host == null || host.isEmpty() ? getUrlBase() : "http://" + host;
	}

	/** GET query and form body (application/x-www-form-urlencoded, UTF-8) together; names ignore case. */
	private static Map<String, String> leerParametros(HttpExchange intercambio) throws IOException {
		// Names match whatever their case here, unlike PHP's $_GET and $_POST keys, which are
		// case-sensitive.
		Map<String, String> parametros = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		leerFormulario(intercambio.getRequestURI().getRawQuery(), parametros);
		ByteArrayOutputStream cuerpo = new ByteArrayOutputStream();
		try (InputStream entrada = intercambio.getRequestBody()) {
			byte[] trozo = new byte[4096];
			int leidos;
			while ((leidos = entrada.read(trozo)) > 0) {
				cuerpo.write(trozo, 0, leidos);
			}
		}
		// Cada byte como un carácter, para que decodificar() los recomponga como UTF-8
		leerFormulario(new String(cuerpo.toByteArray(), StandardCharsets.ISO_8859_1), parametros);
		return parametros;
	}

	private static void leerFormulario(String crudo, Map<String, String> parametros) {
		if (crudo == null || crudo.isEmpty()) {
			return;
		}
		for (String par : crudo.split("&")) {
			if (par.isEmpty()) {
				continue;
			}
			int igual = par.indexOf('=');
			// The name is kept as sent, whereas PHP turns dots and spaces in parameter names into
			// '_'.
			String nombre = igual < 0 ? par : par.substring(0, igual);
			String valor = igual < 0 ? "" : par.substring(igual + 1);
			parametros.put(decodificar(nombre), decodificar(valor));
		}
	}

	/**
	 * Undoes form encoding (%XX and '+') as UTF-8. Characters below 256 are taken as the raw bytes
	 * the HTTP server read, so unescaped UTF-8 in a URL (e.g. "A_Coruña") comes out right too.
	 */
	private static String decodificar(String crudo) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int i = 0; i < crudo.length(); i++) {
			char c = crudo.charAt(i);
			if (c == '+') {
				bytes.write(' ');
			} else if (c == '%' && i + 2 < crudo.length()
					&& Character.digit(crudo.charAt(i + 1), 16) >= 0
					&& Character.digit(crudo.charAt(i + 2), 16) >= 0) {
				bytes.write(Integer.parseInt(crudo.substring(i + 1, i + 3), 16));
				i += 2;
			} else if (c < 256) {
				bytes.write(c);
			} else {
				byte[] utf8 = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
				bytes.write(utf8, 0, utf8.length);
			}
		}
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}

	private static int entero(String texto, int siFalta) {
		try {
			return Integer.parseInt(texto.trim());
		} catch (RuntimeException e) {
			return siFalta;
		}
	}

	private static Double decimal(String texto) {
		try {
			return Double.valueOf(texto.trim());
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static String texto(String valor) {
		return valor == null ? "" : valor.trim();
	}

	// ---------------------------------------------------------------- Ofertas

	private Map<String, Object> ofertaJson(Datos.Oferta oferta, double distancia, int numOfertasGrupo,
			String base, boolean conTituloGrupo) {
		Datos.Empresa empresa = oferta.empresa;
		Map<String, Object> json = Json.objeto(
				"id", oferta.id,
				"titulo", oferta.titulo,
				"descripcion", oferta.descripcion,
				"condiciones", oferta.condiciones,
				"caducidad", oferta.caducidad,
				"descuento", oferta.descuento,
				"distancia", distancia,
				"imagen", base + RUTA_IMAGENES + "oferta_" + oferta.id + ".png",
				"precioantesformat", oferta.precioAntes,
				"precioahoraformat", oferta.precioAhora,
				"unidades", oferta.unidades,
				"lat", oferta.lat,
				"lng", oferta.lng,
				"tipo", oferta.tipo,
				"numOfertasGrupo", numOfertasGrupo,
				"empresa", Json.objeto(
						"id", empresa.id,
						"nombre", empresa.nombre,
						"email", empresa.email,
						"telefono", empresa.telefono,
						"web", empresa.web,
						"direccion", empresa.direccion));
		if (conTituloGrupo) {
			json.put("tituloGrupo", oferta.grupo == null ? "" : oferta.grupo.titulo);
		}
		return json;
	}

	/** Great-circle (haversine) distance in km, rounded to the metre. */
	private static double distanciaKm(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
				* Math.sin(dLng / 2) * Math.sin(dLng / 2);
		double km = 2 * RADIO_TIERRA_KM * Math.asin(Math.min(1, Math.sqrt(a)));
		return Math.round(km * 1000) / 1000.0;
	}

	/**
	 * ?provincia (spaces as '_') &idCategoria &lat &long: the matching offers with units left, one
	 * row per group (its first matching offer, numOfertasGrupo = how many of the group match),
	 * nearest first when lat/long are given.
	 */
	private Object getOfertas(Map<String, String> p, String base) {
		String provincia = texto(p.get("provincia")).replace('_', ' ');
		int idCategoria = entero(p.get("idCategoria"), 0);
		Double lat = decimal(p.get("lat"));
		Double lng = decimal(p.get("long"));
		boolean conPosicion = lat != null && lng != null;

		Map<String, Datos.Oferta> primeraDelGrupo = new LinkedHashMap<String, Datos.Oferta>();
		Map<String, Integer> cuantasDelGrupo = new LinkedHashMap<String, Integer>();
		for (Datos.Oferta oferta : datos.ofertas.values()) {
			if (oferta.unidades <= 0
					|| (!provincia.isEmpty() && !oferta.provincia.nombre.equalsIgnoreCase(provincia))
					|| (idCategoria > 0 && oferta.idCategoria != idCategoria)) {
				continue;
			}
			String clave = oferta.grupo == null ? "oferta " + oferta.id : "grupo " + oferta.grupo.id;
			if (!primeraDelGrupo.containsKey(clave)) {
				primeraDelGrupo.put(clave, oferta);
				cuantasDelGrupo.put(clave, 0);
			}
			cuantasDelGrupo.put(clave, cuantasDelGrupo.get(clave) + 1);
		}

		List<Map<String, Object>> filas = new ArrayList<Map<String, Object>>();
		for (Map.Entry<String, Datos.Oferta> fila : primeraDelGrupo.entrySet()) {
			Datos.Oferta oferta = fila.getValue();
			double distancia = conPosicion ? distanciaKm(lat, lng, oferta.lat, oferta.lng) : 0;
			filas.add(ofertaJson(oferta, distancia, cuantasDelGrupo.get(fila.getKey()), base, false));
		}
		if (conPosicion) {
			Collections.sort(filas, Comparator.comparingDouble(fila -> (Double) fila.get("distancia")));
		}
		return filas;
	}

	/**
	 * ?idOfertaPrincipal: the offers with units left of that offer's group (the offer alone when it
	 * has none); without it, those of every group. Each with tituloGrupo.
	 */
	private Object getOfertasAgrupadas(Map<String, String> p, String base) {
		int idPrincipal = entero(p.get("idOfertaPrincipal"), 0);
		Datos.Oferta principal = datos.ofertas.get(idPrincipal);
		List<Map<String, Object>> filas = new ArrayList<Map<String, Object>>();
		if (idPrincipal > 0 && principal == null) {
			return filas;
		}
		for (Datos.Oferta oferta : datos.ofertas.values()) {
			boolean delGrupo;
			if (principal == null) {
				delGrupo = oferta.grupo != null;
			} else if (principal.grupo == null) {
				delGrupo = oferta == principal;
			} else {
				delGrupo = oferta.grupo == principal.grupo;
			}
			if (delGrupo && oferta.unidades > 0) {
				filas.add(ofertaJson(oferta, 0, datos.ofertasDisponiblesDelGrupo(oferta), base, true));
			}
		}
		return filas;
	}

	/** ?idoferta: a one-offer array, or null (the text) when there is no such offer with units left. */
	private Object getOfertaNotificacion(Map<String, String> p, String base) {
		Datos.Oferta oferta = datos.ofertas.get(entero(p.get("idoferta"), 0));
		if (oferta == null || oferta.unidades <= 0) {
			return null;
		}
		List<Object> fila = new ArrayList<Object>();
		fila.add(ofertaJson(oferta, 0, datos.ofertasDisponiblesDelGrupo(oferta), base, false));
		return fila;
	}

	// ---------------------------------------------------------------- Provincias

	/** [{nombre}] of the provinces that have offers with units left, in Spanish order. */
	private Object getProvinciasActivas() {
		TreeSet<String> nombres = new TreeSet<String>(Collator.getInstance(new Locale("es", "ES")));
		for (Datos.Oferta oferta : datos.ofertas.values()) {
			if (oferta.unidades > 0) {
				nombres.add(oferta.provincia.nombre);
			}
		}
		List<Object> filas = new ArrayList<Object>();
		for (String nombre : nombres) {
			filas.add(Json.objeto("nombre", nombre));
		}
		return filas;
	}

	// ---------------------------------------------------------------- Usuarios

	private Datos.Usuario buscarPorEmail(String email) {
		String buscado = texto(email);
		for (Datos.Usuario usuario : datos.usuarios.values()) {
			if (!buscado.isEmpty() && usuario.email.equalsIgnoreCase(buscado)) {
				return usuario;
			}
		}
		return null;
	}

	/** nombre and apellidos come URL-encoded once more by the app. */
	private static String decodificarOtraVez(String valor) {
		try {
			return URLDecoder.decode(texto(valor), "UTF-8");
		} catch (IllegalArgumentException | UnsupportedEncodingException e) {
			return texto(valor);
		}
	}

	private Object insertUsuario(Map<String, String> p) {
		String email = texto(p.get("email"));
		String clave = texto(p.get("clave"));
		if (email.isEmpty() || clave.isEmpty() || buscarPorEmail(email) != null) {
			return Json.objeto("respuesta", "0");
		}
		Datos.Usuario usuario = new Datos.Usuario();
		usuario.id = Datos.siguienteId(datos.usuarios);
		usuario.nombre = decodificarOtraVez(p.get("nombre"));
		usuario.apellidos = decodificarOtraVez(p.get("apellidos"));
		usuario.email = email;
		usuario.clave = clave.toLowerCase(Locale.ROOT);
		datos.usuarios.put(usuario.id, usuario);
		datos.entregasDe(usuario.id);
		return Json.objeto("respuesta", String.valueOf(usuario.id));
	}

	private Object loginUsuario(Map<String, String> p) {
		Datos.Usuario usuario = buscarPorEmail(p.get("email"));
		boolean vale = usuario != null && usuario.clave.equalsIgnoreCase(texto(p.get("clave")));
		return Json.objeto("respuesta", vale ? String.valueOf(usuario.id) : "0");
	}

	/** {nombre, apellidos, email}, or {} when there is no such user. */
	private Object getUsuarioPorId(Map<String, String> p) {
		Datos.Usuario usuario = datos.usuarios.get(entero(p.get("id"), 0));
		if (usuario == null) {
			return Json.objeto();
		}
		return Json.objeto("nombre", usuario.nombre, "apellidos", usuario.apellidos, "email", usuario.email);
	}

	private Object actualizarPassword(Map<String, String> p) {
		Datos.Usuario usuario = datos.usuarios.get(entero(p.get("id"), 0));
		String nueva = texto(p.get("clave_nueva"));
		if (usuario == null || nueva.isEmpty() || !usuario.clave.equalsIgnoreCase(texto(p.get("clave_anterior")))) {
			return Json.objeto("respuesta", "0");
		}
		usuario.clave = nueva.toLowerCase(Locale.ROOT);
		return Json.objeto("respuesta", "1");
	}

	/**
	 * POST email: makes a new password, keeps its MD5 and, with no mail server here, writes the
	 * mail it would send into the folder of the property galvelor.correo.dir (target/correo).
	 */
	private Object nuevaPassword(Map<String, String> p) {
		Datos.Usuario usuario = buscarPorEmail(p.get("email"));
		if (usuario == null) {
			return Json.objeto("respuesta", "0");
		}
		StringBuilder password = new StringBuilder();
		for (int i = 0; i < 8; i++) {
			password.append(LETRAS.charAt(azar.nextInt(LETRAS.length())));
		}
		String correo = "To: " + usuario.email + "\n"
				+ "Subject: Galvelor: tu nueva contraseña\n"
				+ "\n"
				+ "Hola " + usuario.nombre + ":\n"
				+ "\n"
				+ "Has pedido restaurar tu contraseña de Galvelor. Tu nueva contraseña es: " + password + "\n"
				+ "\n"
				+ "Puedes cambiarla cuando quieras desde Mi cuenta.\n";
		File carpeta = new File(System.getProperty("galvelor.correo.dir", "target/correo"));
		String nombreFichero = System.currentTimeMillis() + "-" + CORREOS.incrementAndGet() + "-"
				+ usuario.email.replaceAll("[^A-Za-z0-9@._-]", "_") + ".txt";
		try {
			Files.createDirectories(carpeta.toPath());
			Files.write(new File(carpeta, nombreFichero).toPath(), correo.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			return Json.objeto("respuesta", "0");
		}
		usuario.clave = md5(password.toString());
		return Json.objeto("respuesta", "1");
	}

	private static String md5(String texto) {
		try {
			byte[] resumen = MessageDigest.getInstance("MD5").digest(texto.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : resumen) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---------------------------------------------------------------- Cupones

	private static boolean caducado(String fechaCaducidad) {
		try {
			return LocalDate.now().isAfter(LocalDate.parse(fechaCaducidad, FECHA));
		} catch (DateTimeParseException e) {
			return false;
		}
	}

	/** ?idUsuario &idOferta: takes one unit and makes the user a coupon; {Mensaje}. */
	private Object adquirirCupon(Map<String, String> p) {
		Datos.Usuario usuario = datos.usuarios.get(entero(p.get("idUsuario"), 0));
		Datos.Oferta oferta = datos.ofertas.get(entero(p.get("idOferta"), 0));
		String mensaje;
		if (usuario == null) {
			mensaje = "Identifícate para conseguir el cupón.";
		} else if (oferta == null) {
			mensaje = "Lo sentimos, esta oferta ya no existe.";
		} else if (oferta.unidades <= 0) {
			mensaje = "Lo sentimos, no quedan unidades de esta oferta.";
		} else {
			oferta.unidades--;
			Datos.Cupon cupon = new Datos.Cupon();
			cupon.id = Datos.siguienteId(datos.cupones);
			cupon.idUsuario = usuario.id;
			cupon.oferta = oferta;
			StringBuilder codigo = new StringBuilder("GV");
			for (int i = 0; i < 6; i++) {
				codigo.append(LETRAS.charAt(azar.nextInt(LETRAS.length())));
			}
			cupon.codigo = codigo.toString().toUpperCase(Locale.ROOT);
			cupon.fechaGenerado = LocalDate.now().format(FECHA);
			cupon.fechaCaducidad = oferta.caducidad;
			cupon.estado = 0;
			datos.cupones.put(cupon.id, cupon);
			mensaje = oferta.tipo == 2
					? "¡Enhorabuena! Te enviaremos el cupón por email."
					: "¡Enhorabuena! Ya tienes el cupón en Mis cupones.";
		}
		return Json.objeto("Mensaje", mensaje);
	}

	/** ?idUsuario: the user's coupons, with caducado computed from fechaCaducidad and today. */
	private Object getCupones(Map<String, String> p, String base) {
		int idUsuario = entero(p.get("idUsuario"), 0);
		List<Object> filas = new ArrayList<Object>();
		for (Datos.Cupon cupon : datos.cupones.values()) {
			if (cupon.idUsuario != idUsuario) {
				continue;
			}
			Datos.Oferta oferta = cupon.oferta;
			filas.add(Json.objeto(
					"id", cupon.id,
					"estado", cupon.estado,
					"tipo", oferta.tipo,
					"codigo", cupon.codigo,
					"fechaGenerado", cupon.fechaGenerado,
					"fechaCaducidad", cupon.fechaCaducidad,
					"caducado", caducado(cupon.fechaCaducidad) ? 1 : 0,
					"version", datos.version,
					"oferta", Json.objeto(
							"id", oferta.id,
							"imagen", base + RUTA_IMAGENES + "oferta_" + oferta.id + ".png",
							"titulo", oferta.titulo,
							"descripcion", oferta.descripcion,
							"precioantesformat", oferta.precioAntes,
							"precioahoraformat", oferta.precioAhora,
							"descuento", oferta.descuento,
							"tipo", oferta.tipo,
							"condiciones", oferta.condiciones,
							"incluye", oferta.incluye,
							"empresa", Json.objeto(
									"id", oferta.empresa.id,
									"nombre", oferta.empresa.nombre,
									"pin", oferta.empresa.pin))));
		}
		return filas;
	}

	/** ?idUsuario &idCupon: {Mensaje: "Ok" | "Caducado" | "Canjeado" (already) | "Error" (not hers)}. */
	private Object canjearCupon(Map<String, String> p) {
		Datos.Cupon cupon = datos.cupones.get(entero(p.get("idCupon"), 0));
		String mensaje;
		if (cupon == null || cupon.idUsuario != entero(p.get("idUsuario"), 0)) {
			mensaje = "Error";
		} else if (cupon.estado != 0) {
			mensaje = "Canjeado";
		} else if (caducado(cupon.fechaCaducidad)) {
			mensaje = "Caducado";
		} else {
			cupon.estado = 1;
			mensaje = "Ok";
		}
		return Json.objeto("Mensaje", mensaje);
	}

	// ---------------------------------------------------------------- Seguimiento

	private Object getSeguimiento(Map<String, String> p) {
		Integer valor = datos.seguimientos.get(Datos.claveSeguimiento(
				entero(p.get("idUsuario"), 0), entero(p.get("idEmpresa"), 0)));
		return Json.objeto("respuesta", String.valueOf(valor == null ? 0 : valor));
	}

	/** Records the follow value (1 when none is sent) of an existing user and company. */
	private Object insertSeguimiento(Map<String, String> p) {
		int idUsuario = entero(p.get("idUsuario"), 0);
		int idEmpresa = entero(p.get("idEmpresa"), 0);
		int valor = entero(p.get("seguimiento"), 1);
		if (!datos.usuarios.containsKey(idUsuario) || !datos.empresas.containsKey(idEmpresa)
				|| (valor != 1 && valor != 2)) {
			return Json.objeto("respuesta", "0");
		}
		datos.seguimientos.put(Datos.claveSeguimiento(idUsuario, idEmpresa), valor);
		return Json.objeto("respuesta", "1");
	}

	private Object updateSeguimiento(Map<String, String> p) {
		String clave = Datos.claveSeguimiento(entero(p.get("idUsuario"), 0), entero(p.get("idEmpresa"), 0));
		int valor = entero(p.get("seguimiento"), 0);
		if (!datos.seguimientos.containsKey(clave) || (valor != 1 && valor != 2)) {
			return Json.objeto("respuesta", "0");
		}
		datos.seguimientos.put(clave, valor);
		return Json.objeto("respuesta", "1");
	}

	/** ?idusuario: [{id, nombre, pin}] of the companies the user follows (value 1). */
	private Object getEmpresasSeguidas(Map<String, String> p) {
		int idUsuario = entero(p.get("idusuario"), 0);
		List<Object> filas = new ArrayList<Object>();
		for (Datos.Empresa empresa : datos.empresas.values()) {
			Integer valor = datos.seguimientos.get(Datos.claveSeguimiento(idUsuario, empresa.id));
			if (valor != null && valor == 1) {
				filas.add(Json.objeto("id", empresa.id, "nombre", empresa.nombre, "pin", empresa.pin));
			}
		}
		return filas;
	}

	// ---------------------------------------------------------------- Notificaciones

	/** ?idusuario: every notification, as the user's own copy (its id and estado). */
	private Object getNotificaciones(Map<String, String> p, String base) {
		List<Object> filas = new ArrayList<Object>();
		for (Datos.Entrega entrega : datos.entregasDe(entero(p.get("idusuario"), 0))) {
			Datos.Notificacion notificacion = entrega.notificacion;
			filas.add(Json.objeto(
					"id", entrega.id,
					"titulo", notificacion.titulo,
					"texto1", notificacion.texto1,
					"texto2", notificacion.texto2,
					"imagen", notificacion.conImagen
							? base + RUTA_IMAGENES + "notificacion_" + notificacion.id + ".png" : "",
					"funcion_boton", notificacion.funcionBoton,
					"estado", entrega.estado,
					"destino", notificacion.destino,
					"referencia", notificacion.referencia,
					"textoboton", notificacion.textoBoton));
		}
		return filas;
	}

	/** ?idnotificacion (the id get_notificaciones gave) &estado (0 or 1). */
	private Object updateNotificacion(Map<String, String> p) {
		Datos.Entrega entrega = datos.entregas.get(entero(p.get("idnotificacion"), 0));
		int estado = entero(p.get("estado"), -1);
		if (entrega == null || (estado != 0 && estado != 1)) {
			return Json.objeto("respuesta", "0");
		}
		entrega.estado = estado;
		return Json.objeto("respuesta", "1");
	}
}
