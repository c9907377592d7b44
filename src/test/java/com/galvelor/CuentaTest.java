package com.galvelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.galvelor.bd.ConectionBD;
import com.galvelor.city.FragmentCambiarPassword;
import com.galvelor.city.FragmentIdentificar;
import com.galvelor.city.FragmentPrincipal;
import com.galvelor.city.FragmentRecordarPassword;
import com.galvelor.city.FragmentRegistro;
import com.galvelor.city.MainActivity;
import com.galvelor.models.UsuarioRegistrado;
import com.galvelor.utilidades.JSONParser;
import com.galvelor.utilidades.StringMD;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class CuentaTest extends PruebaBase {

	private static final List<String> SIN_REGISTRO = Arrays.asList("Notificaciones", "Cerca de ti", "Por provincia", "Registro", "Identificarte");

	@Test
	public void registroDaDeAltaIniciaSesionYDaLaBienvenida() throws Exception {
		ponerUbicacion(40.4168, -3.7038);
		MainActivity main = abrirApp();
		pulsarMenu(main, "Registro");
		rellenar(main, R.id.imageButton1, R.id.editText1, "José", R.id.editText2, "Núñez Díaz", R.id.editText3, "jose@galvelor.example", R.id.editText4, "clave123");

		assertEquals(Arrays.asList("Gracias", " ¡Bienvenido a Galvelor, ya puedes empezar a disfrutar de nuestras ofertas y cupones! "), aviso());
		assertTrue(actual(main) instanceof FragmentPrincipal);
		assertEquals(Arrays.asList("José Núñez Díaz\njose@galvelor.example", "Notificaciones", "Cerca de ti", "Por provincia", "Mis cupones", "Empresas", "Mi cuenta"), titulosMenu(main));
		UsuarioRegistrado guardado = guardado();
		assertEquals("Si", guardado.getValor_registrado());
		assertEquals(3, guardado.getId());
		assertEquals("José", guardado.getNombre());
		assertEquals(3, login("jose@galvelor.example", "clave123"));
		JSONObject enServidor = llamar("getusuario_byid.php", "id", "3");
		assertEquals("Núñez Díaz", enServidor.getString("apellidos"));
	}

	@Test
	public void registroRechazaCamposVaciosEmailYPasswordMalosYEmailEnUso() throws Exception {
		ponerUbicacion(40.4168, -3.7038);
		MainActivity main = abrirApp();
		pulsarMenu(main, "Registro");
		rellenar(main, R.id.imageButton1, R.id.editText1, "Eva", R.id.editText2, "", R.id.editText3, "eva@galvelor.example", R.id.editText4, "clave123");
		assertEquals(" Debes rellenar todos los campos para crear tu cuenta ", aviso().get(1));

		rellenar(main, R.id.imageButton1, R.id.editText2, "Sanz", R.id.editText3, "eva@galvelor", R.id.editText4, "clav5");
		assertEquals("- Debes introducir un email con formato válido: email@dominio.es\n\n- La contraseña debe tener una longitud entre 6 y 25 caracteres.", alerta());

		rellenar(main, R.id.imageButton1, R.id.editText3, "eva@galvelor.example", R.id.editText4, "abcdefghijklmnopqrstuvwxyz");
		assertEquals("- La contraseña debe tener una longitud entre 6 y 25 caracteres.", alerta());

		rellenar(main, R.id.imageButton1, R.id.editText3, "ANA@galvelor.example", R.id.editText4, "abcdefghijklmnopqrstuvwxy");
		assertEquals(Arrays.asList("¡Error!", " El email introducido ya está en uso "), aviso());
		assertEquals(SIN_REGISTRO, titulosMenu(main));
		assertEquals(0, login("eva@galvelor.example", "abcdefghijklmnopqrstuvwxy"));
		assertEquals(1, login("ana@galvelor.example", "secreto1"));
	}

	@Test
	public void loginIniciaSesionYSigueAsiAlVolverAArrancar() {
		ponerUbicacion(40.4168, -3.7038);
		MainActivity main = abrirApp();
		pulsarMenu(main, "Identificarte");
		rellenar(main, R.id.imageButton1, R.id.editText3, "ana@galvelor.example", R.id.editText4, "secreto1");

		assertTrue(actual(main) instanceof FragmentPrincipal);
		assertEquals("Ana García López\nana@galvelor.example", titulosMenu(main).get(0));
		assertEquals(1, main.usuario.getId());

		MainActivity otra = abrirApp();
		assertEquals("Si", otra.usuario.getValor_registrado());
		assertEquals(Arrays.asList("Ana García López\nana@galvelor.example", "Notificaciones", "Cerca de ti", "Por provincia", "Mis cupones", "Empresas", "Mi cuenta"), titulosMenu(otra));
	}

	@Test
	public void loginIncorrectoOfreceRegistroYCamposVaciosAvisan() {
		ponerUbicacion(40.4168, -3.7038);
		MainActivity main = abrirApp();
		pulsarMenu(main, "Identificarte");
		rellenar(main, R.id.imageButton1, R.id.editText3, "ana@galvelor.example", R.id.editText4, "");
		assertEquals(" Debes rellenar todos los campos para iniciar sesión ", aviso().get(1));

		rellenar(main, R.id.imageButton1, R.id.editText4, "secreto2");
		assertEquals("Usuario o contraseña incorrectos", alerta());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		esperarTareas();
		assertTrue(actual(main) instanceof FragmentRegistro);
		assertEquals(SIN_REGISTRO, titulosMenu(main));
		assertEquals(0, guardadoEnApp().getNumberRegisters());
	}

	@Test
	public void recordarPasswordMandaPorCorreoUnaNuevaQueSirveParaEntrar() throws Exception {
		File carpeta = Files.createTempDirectory("correo").toFile();
		System.setProperty("galvelor.correo.dir", carpeta.getPath());
		ponerUbicacion(40.4168, -3.7038);
		MainActivity main = abrirApp();
		abrir(main, "Identificarte", R.id.textView3);
		assertTrue(actual(main) instanceof FragmentRecordarPassword);
		rellenar(main, R.id.button2, R.id.editText1, "Luis", R.id.editText2, "luis@galvelor.example");

		assertEquals(Arrays.asList("Contraseña restaurada", " Se ha mandado a la dirección: luis@galvelor.example la nueva contraseña "), aviso());
		assertTrue(actual(main) instanceof FragmentIdentificar);
		File[] correos = carpeta.listFiles();
		assertEquals(1, correos.length);
		String correo = new String(Files.readAllBytes(correos[0].toPath()), StandardCharsets.UTF_8);
		assertTrue(correo, correo.startsWith("To: luis@galvelor.example\n"));
		Matcher nueva = Pattern.compile("contraseña es: (\\S+)").matcher(correo);
		assertTrue(correo, nueva.find());
		assertEquals(0, login("luis@galvelor.example", "secreto2"));

		rellenar(main, R.id.imageButton1, R.id.editText3, "luis@galvelor.example", R.id.editText4, nueva.group(1));
		assertEquals("Luis Pérez\nluis@galvelor.example", titulosMenu(main).get(0));
	}

	@Test
	public void recordarPasswordConEmailDesconocidoOCampoVacioNoMandaNada() throws Exception {
		File carpeta = Files.createTempDirectory("correo").toFile();
		System.setProperty("galvelor.correo.dir", carpeta.getPath());
		ponerUbicacion(40.4168, -3.7038);
		MainActivity main = abrirApp();
		abrir(main, "Identificarte", R.id.textView3);
		rellenar(main, R.id.button2, R.id.editText1, "Luis", R.id.editText2, "");
		assertEquals(" Debes rellenar todos los campos para recuperar tu contraseña ", aviso().get(1));

		rellenar(main, R.id.button2, R.id.editText2, "nadie@galvelor.example");
		assertEquals("Nombre o email incorrectos", alerta());
		assertTrue(actual(main) instanceof FragmentRecordarPassword);
		assertEquals(0, carpeta.listFiles().length);
		assertEquals(2, login("luis@galvelor.example", "secreto2"));
	}

	@Test
	public void miCuentaMuestraElUsuarioYSalirCierraLaSesion() {
		ponerUbicacion(40.4168, -3.7038);
		usuarioGuardado(1, "Ana", "García López", "ana@galvelor.example");
		MainActivity main = abrirApp();
		pulsarMenu(main, "Mi cuenta");
		contiene(textos(actual(main).getView()), "Ana García López", "ana@galvelor.example");

		main.findViewById(R.id.imageButton2).performClick();
		esperarTareas();
		assertEquals(Arrays.asList("Sesión cerrada", "Ha salido de su sesión de usuario de la aplicación"), aviso());
		assertTrue(actual(main) instanceof FragmentPrincipal);
		assertEquals(SIN_REGISTRO, titulosMenu(main));
		assertEquals(0, guardadoEnApp().getNumberRegisters());
		assertEquals(SIN_REGISTRO, titulosMenu(abrirApp()));
	}

	@Test
	public void cambiarPasswordGuardaLaNuevaEnElServidor() {
		ponerUbicacion(40.4168, -3.7038);
		usuarioGuardado(2, "Luis", "Pérez", "luis@galvelor.example");
		MainActivity main = abrirApp();
		abrir(main, "Mi cuenta", R.id.imageButton1);
		assertTrue(actual(main) instanceof FragmentCambiarPassword);
		rellenar(main, R.id.imageButton1, R.id.editText1, "secreto2", R.id.editText2, "nueva123");

		assertEquals(Arrays.asList("Contraseña cambiada", " Su contraseña se ha modificado correctamente "), aviso());
		assertTrue(actual(main) instanceof FragmentPrincipal);
		assertEquals(2, login("luis@galvelor.example", "nueva123"));
		assertEquals(0, login("luis@galvelor.example", "secreto2"));
	}

	@Test
	public void cambiarPasswordRechazaVaciaIgualIncorrectaYLongitud() {
		ponerUbicacion(40.4168, -3.7038);
		usuarioGuardado(2, "Luis", "Pérez", "luis@galvelor.example");
		MainActivity main = abrirApp();
		abrir(main, "Mi cuenta", R.id.imageButton1);
		rellenar(main, R.id.imageButton1, R.id.editText1, "secreto2", R.id.editText2, "");
		assertEquals(Arrays.asList("¡Error!", " Debes rellenar todos los campos para crear tu cuenta "), aviso());

		rellenar(main, R.id.imageButton1, R.id.editText2, "secreto2");
		assertEquals(" La contraseña nueva debe ser distinta a la antigua ", aviso().get(1));

		rellenar(main, R.id.imageButton1, R.id.editText1, "secreto1", R.id.editText2, "nueva123");
		assertEquals("Contraseña actual incorrecta", alerta());

		rellenar(main, R.id.imageButton1, R.id.editText1, "secreto2", R.id.editText2, "nueva");
		assertEquals("- La contraseña debe tener una longitud entre 6 y 25 caracteres.", alerta());
		assertTrue(actual(main) instanceof FragmentCambiarPassword);
		assertEquals(2, login("luis@galvelor.example", "secreto2"));
	}

	@Test
	public void servidorCaidoAlEntrarRegistrarseRecordarYCambiarLaPassword() {
		ponerUbicacion(40.4168, -3.7038);
		servidor.detener();
		MainActivity main = abrirApp();
		pulsarMenu(main, "Identificarte");
		rellenar(main, R.id.imageButton1, R.id.editText3, "ana@galvelor.example", R.id.editText4, "secreto1");
		assertEquals("Usuario o contraseña incorrectos", alerta());

		abrir(main, "Identificarte", R.id.textView3);
		rellenar(main, R.id.button2, R.id.editText1, "Luis", R.id.editText2, "luis@galvelor.example");
		assertEquals("Nombre o email incorrectos", alerta());

		pulsarMenu(main, "Registro");
		rellenar(main, R.id.imageButton1, R.id.editText1, "Eva", R.id.editText2, "Sanz", R.id.editText3, "eva@galvelor.example", R.id.editText4, "clave123");
		assertEquals(Arrays.asList("Lo sentimos", " Se ha producido un error en el registro "), aviso());
		assertEquals("No", main.usuario.getValor_registrado());

		usuarioGuardado(2, "Luis", "Pérez", "luis@galvelor.example");
		MainActivity luis = abrirApp();
		abrir(luis, "Mi cuenta", R.id.imageButton1);
		rellenar(luis, R.id.imageButton1, R.id.editText1, "secreto2", R.id.editText2, "nueva123");
		assertEquals("Contraseña actual incorrecta", alerta());
	}

	/** Abre esa fila del menu y pulsa alli el enlace a la pantalla siguiente. */
	private static void abrir(MainActivity main, String fila, int enlace) {
		pulsarMenu(main, fila);
		main.findViewById(enlace).performClick();
		esperarTareas();
	}

	/** Escribe en los campos (id, texto, ...) y pulsa el boton. */
	private static void rellenar(MainActivity main, int boton, Object... campos) {
		for (int i = 0; i < campos.length; i += 2) {
			((EditText) main.findViewById((Integer) campos[i])).setText((String) campos[i + 1]);
		}
		main.findViewById(boton).performClick();
		esperarTareas();
	}

	private static String alerta() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		String mensaje = shadowOf(d).getMessage().toString();
		d.dismiss();
		return mensaje;
	}

	private static ConectionBD guardadoEnApp() {
		return new ConectionBD(contexto(), "galvelor.db", null, 1);
	}

	private static UsuarioRegistrado guardado() {
		return guardadoEnApp().getRegistroUsuario();
	}

	/** Lo que el servidor responde ahora a un login con ese email y contraseña. */
	private int login(String email, String password) {
		try {
			return llamar("login_usuario.php", "email", email, "clave", StringMD.getStringMessageDigest(password, StringMD.MD5)).getInt("respuesta");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private JSONObject llamar(String servicio, String... parametros) {
		List<NameValuePair> pares = new ArrayList<NameValuePair>();
		for (int i = 0; i < parametros.length; i += 2) {
			pares.add(new BasicNameValuePair(parametros[i], parametros[i + 1]));
		}
		return new JSONParser().getJSONFromUrlWithParams(servidor.getUrlBase() + "/mobile/services/usuario/" + servicio, pares);
	}
}
