/*
 * Robolectric tests of the app's notifications, of following and unfollowing companies from the
 * map, the company list and the QR reader, of the reaction to losing the network, and of the
 * province stored in the local database, all run against the fresh test server that PruebaBase
 * starts for each test. The helpers at the top reopen a drawer screen and hand back its list,
 * build single rows from an adapter, read the notifications badge, and ask the server for a follow
 * record, so each test can check both the screen and the server state after every step.
 */
package com.galvelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dm.zbar.android.scanner.ZBarConstants;
import com.dm.zbar.android.scanner.ZBarScannerActivity;
import com.galvelor.bd.ConectionBD;
import com.galvelor.city.FragmentDetalleNotificacion;
import com.galvelor.city.FragmentDetalleOferta;
import com.galvelor.city.FragmentMap;
import com.galvelor.city.MainActivity;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

public class SeguirYNotificacionesTest extends PruebaBase {

	/**
	 * The list is read right after the menu press, but its adapter can be set later, once the
	 * screen's data arrives, so this polls until it is non-null; the list belongs to the screen
	 * shown now, which is why the tests fetch it again after moving to another screen.
	 */
	private static ListView lista(MainActivity main, String menu, int id) {
		pulsarMenu(main, menu);
		ListView lista = (ListView) main.findViewById(id);
		esperar(() -> lista.getAdapter() != null);
		return lista;
	}

	/**
	 * Builds the row afresh from the adapter with no recycled view, so it reflects the adapter's
	 * data at the moment of the call rather than a row that was laid out earlier.
	 */
	private static View fila(ListView lista, int posicion) {
		return lista.getAdapter().getView(posicion, null, lista);
	}

	private static View insignia(MainActivity main) {
		return fila(main.mDrawerList, titulosMenu(main).indexOf("Notificaciones")).findViewById(R.id.textoView_registro);
	}

	/**
	 * Returns the "respuesta" field of the server's follow record for user 1 and that company; the
	 * tests read "1" after following, "2" after unfollowing and "0" for company 4, which the
	 * cancelled scan leaves unfollowed.
	 */
	private String seguimiento(int idEmpresa) throws Exception {
		return new JSONObject(servicio("seguimiento/get_seguimiento_empresa.php?idUsuario=1&idEmpresa=" + idEmpresa)).getString("respuesta");
	}

	/** Desde Cerca de ti: la oferta con ese titulo, su detalle y el boton del mapa. */
	private static FragmentMap abrirMapa(MainActivity main, String titulo) {
		// Goes back to Cerca de ti first because abrirOferta reads the grid of that screen; the
		// cast at the end fails if the button led anywhere but the map.
		pulsarMenu(main, "Cerca de ti");
		esperar(() -> main.rejilla != null);
		abrirOferta(main, titulo);
		main.findViewById(R.id.boton_ver_mapa).performClick();
		esperarTareas();
		return (FragmentMap) actual(main);
	}

	private static void pulsarNotificacion(MainActivity main, int posicion) {
		// Reopens the list each time so that the position refers to the rows of the current
		// screen, even after a rotation has replaced the activity.
		ListView lista = lista(main, "Notificaciones", R.id.lv_notificaciones);
		lista.performItemClick(null, posicion, posicion);
		esperarTareas();
		assertTrue(actual(main) instanceof FragmentDetalleNotificacion);
	}

	@Test
	public void notificacionesSeLeenYAbrenSuOferta() throws Exception {
		// The counter is stored before the app opens, so the badge already shows "2" at startup.
		contexto().getSharedPreferences("galvelor", Context.MODE_PRIVATE).edit().putString("numero_notificaciones", "2").commit();
		MainActivity main = abrirComoAna();
		assertEquals(View.VISIBLE, insignia(main).getVisibility());
		assertEquals("2", ((TextView) insignia(main)).getText().toString());

		// Opening the list resets the counter: afterwards the badge is hidden and the stored value
		// is "0".
		ListView lista = lista(main, "Notificaciones", R.id.lv_notificaciones);
		assertEquals("Notificaciones", main.getTitle());
		assertEquals(4, lista.getAdapter().getCount());
		assertEquals(Arrays.asList("¡Bienvenido a Galvelor!", "Descubre las ofertas de tu ciudad."), textos(fila(lista, 0)));
		// Ana has four notifications in the seed; row 1 starts with the tinted background
		// 0xFFFCF3F6, and after it has been opened the row has no background at all.
		assertEquals(0xFFFCF3F6, ((ColorDrawable) fila(lista, 1).getBackground()).getColor());
		assertEquals(View.INVISIBLE, insignia(main).getVisibility());
		assertEquals("0", contexto().getSharedPreferences("galvelor", Context.MODE_PRIVATE).getString("numero_notificaciones", ""));

		pulsarNotificacion(main, 1);
		assertEquals("Detalles", main.getTitle());
		contiene(textos(main.findViewById(R.id.content_frame)), "Nuevo circuito spa en el Retiro", "Dos horas de circuito de aguas para dos por 45€.", "Ver oferta");
		esperarImagen(main, R.id.indicadorImagenCanjeo);
		assertEquals(160, ((BitmapDrawable) ((ImageView) main.findViewById(R.id.imagenNoti)).getDrawable()).getBitmap().getWidth());
		// Opening row 1 is also recorded on the server: the second entry of Ana's notifications
		// comes back with estado 1.
		assertEquals(1, new JSONArray(servicio("notificaciones/get_notificaciones.php?idusuario=1")).getJSONObject(1).getInt("estado"));

		// The detail's button leads to the offer the notification points to, "Circuito spa para
		// dos" of Spa Retiro.
		main.findViewById(R.id.bt_ver_contenido).performClick();
		esperar(() -> actual(main) instanceof FragmentDetalleOferta);
		contiene(textos(main.findViewById(R.id.content_frame)), "Circuito spa para dos", "Spa Retiro");
		esperarImagen(main, R.id.progressBarDetalle);

		lista = lista(main, "Notificaciones", R.id.lv_notificaciones);
		assertNull(fila(lista, 1).getBackground());
	}

	@Test
	public void laOfertaDeUnaNotificacionAbiertaConLaAppEnSegundoPlanoSeVeAlVolver() {
		MainActivity main = abrirComoAna();
		pulsarNotificacion(main, 1);
		esperarImagen(main, R.id.indicadorImagenCanjeo);
		// The button is pressed with background tasks held, the app is paused, stopped and its
		// state saved, and only then do the responses arrive; the restart does not recreate the
		// activity, so main is still the one on screen when the offer detail is checked.
		volverTrasLaRespuesta(() -> main.findViewById(R.id.bt_ver_contenido).performClick());

		assertTrue(actual(main) instanceof FragmentDetalleOferta);
		contiene(textos(main.findViewById(R.id.content_frame)), "Circuito spa para dos");
		esperarImagen(main, R.id.progressBarDetalle);
	}

	@Test
	public void notificacionSinOfertaConWebYSinBoton() {
		MainActivity main = abrirComoAna();
		// Notification 2 points to an offer that cannot be shown: the aviso appears and the
		// notification detail stays.
		pulsarNotificacion(main, 2);
		main.findViewById(R.id.bt_ver_contenido).performClick();
		esperarTareas();
		assertEquals(Arrays.asList("¡Ups!", "Lo sentimos, la oferta no está disponible"), aviso());
		assertTrue(actual(main) instanceof FragmentDetalleNotificacion);

		pulsarNotificacion(main, 3);
		main.findViewById(R.id.bt_ver_contenido).performClick();
		// The web intent is read straight after the click, with no wait, so the click opens the
		// web page directly and makes no background request.
		Intent web = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.galvelor.example", web.getDataString());

		pulsarNotificacion(main, 0);
		// Notification 0 has no button function, so its button stays invisible.
		assertEquals(View.INVISIBLE, main.findViewById(R.id.bt_ver_contenido).getVisibility());
	}

	@Test
	public void girarLaPantallaAntesDeLaRespuestaEnNotificacionesEmpresasYMapa() throws Exception {
		MainActivity main = abrirComoAna();
		// The titles are read once because the drawer keeps the same rows after each rotation; the
		// lambdas use app.get() because every rotation replaces the activity and main goes stale.
		List<String> menu = titulosMenu(main);
		girarAntesDeLaRespuesta(() -> app.get().mDrawerList.performItemClick(null, menu.indexOf("Notificaciones"), 0));
		girarAntesDeLaRespuesta(() -> app.get().mDrawerList.performItemClick(null, menu.indexOf("Empresas"), 0));

		ListView lista = lista(app.get(), "Notificaciones", R.id.lv_notificaciones);
		// This list belongs to the activity before the rotation, so the next step opens row 1
		// again on the new one.
		girarAntesDeLaRespuesta(() -> lista.performItemClick(null, 1, 1));
		pulsarNotificacion(app.get(), 1);
		esperarImagen(app.get(), R.id.indicadorImagenCanjeo);
		girarAntesDeLaRespuesta(() -> app.get().findViewById(R.id.bt_ver_contenido).performClick());

		FragmentMap mapa = abrirMapa(app.get(), "Un mes de gimnasio");
		esperar(() -> mapa.seguir.getVisibility() == View.VISIBLE);
		girarAntesDeLaRespuesta(() -> mapa.seguir.performClick());
		// The follow request sent before the rotation still reaches the server: company 3, behind
		// "Un mes de gimnasio", is followed.
		assertEquals("1", seguimiento(3));
	}

	@Test
	public void servidorCaidoEnElMapaLasNotificacionesYLasEmpresas() throws Exception {
		MainActivity main = abrirComoAna();
		FragmentMap mapa = abrirMapa(main, "Un mes de gimnasio");
		esperar(() -> mapa.seguir.getVisibility() == View.VISIBLE);
		// caeElServidor moves the app to a new server for new screens, but the map that is already
		// open keeps calling the stopped one, so following fails with the error aviso and the
		// seguir button stays visible.
		caeElServidor();
		mapa.seguir.performClick();
		esperarTareas();
		// The message is compared exactly, including the spaces around it.
		assertEquals(Arrays.asList("Lo sentimos", " Se ha producido un error  "), aviso());
		assertEquals(View.VISIBLE, mapa.seguir.getVisibility());

		ListView lista = lista(main, "Notificaciones", R.id.lv_notificaciones);
		// The server is replaced before opening the row and again before pressing its button, so
		// the offer request goes to a stopped server and ends in the "no disponible" aviso.
		caeElServidor();
		lista.performItemClick(null, 1, 1);
		esperarTareas();
		caeElServidor();
		main.findViewById(R.id.bt_ver_contenido).performClick();
		esperarTareas();
		assertEquals(Arrays.asList("¡Ups!", "Lo sentimos, la oferta no está disponible"), aviso());

		// No replacement this time: every request fails, and both screens fall back to being
		// empty, showing the no-notifications text and the QR button.
		servidor.detener();
		assertEquals(0, lista(main, "Notificaciones", R.id.lv_notificaciones).getAdapter().getCount());
		assertEquals(View.VISIBLE, main.findViewById(R.id.tv_no_notificaciones).getVisibility());
		assertEquals(0, lista(main, "Empresas", R.id.empresas_listado).getAdapter().getCount());
		assertEquals(View.VISIBLE, main.findViewById(R.id.boton_leer_qr).getVisibility());
	}

	@Test
	public void seguirYDejarDeSeguirDesdeElMapa() throws Exception {
		MainActivity main = abrirComoAna();
		FragmentMap mapa = abrirMapa(main, "Un mes de gimnasio");
		esperar(() -> mapa.seguir.getVisibility() == View.VISIBLE);
		// For this offer's company the map starts with only seguir visible.
		assertEquals(View.INVISIBLE, mapa.no_seguir.getVisibility());

		mapa.seguir.performClick();
		esperar(() -> mapa.no_seguir.getVisibility() == View.VISIBLE);
		assertEquals(Arrays.asList("¡Gracias!", " Ahora sigues a esta empresa, recibirás notificaciones de sus nuevas ofertas "), aviso());
		assertEquals("1", seguimiento(3));

		mapa.no_seguir.performClick();
		esperar(() -> mapa.seguir.getVisibility() == View.VISIBLE);
		assertEquals("Cambio realizado", aviso().get(0));
		assertEquals("2", seguimiento(3));

		// Opening the map again after unfollowing shows seguir again, and following once more
		// turns the record from "2" back into "1".
		FragmentMap otra = abrirMapa(main, "Un mes de gimnasio");
		esperar(() -> otra.seguir.getVisibility() == View.VISIBLE);
		otra.seguir.performClick();
		esperar(() -> otra.no_seguir.getVisibility() == View.VISIBLE);
		assertEquals("1", seguimiento(3));
	}

	@Test
	public void empresasSeguidasSeBorranYSinNingunaOtroBoton() throws Exception {
		MainActivity main = abrirComoAna();
		ListView lista = lista(main, "Empresas", R.id.empresas_listado);
		// In the seed Ana follows one company, Taberna La Galvelor, which is company 1 on the
		// server.
		assertEquals(Arrays.asList("Empresas que sigues:", "Taberna La Galvelor"), textos(main.findViewById(R.id.content_frame)));
		assertEquals(View.VISIBLE, main.findViewById(R.id.boton_leer_qr_empresas).getVisibility());

		lista.getChildAt(0).findViewById(R.id.borrar).performClick();
		// Deleting asks for confirmation first; the positive button does the unfollow, shows the
		// toast and empties the list.
		AlertDialog pregunta = ShadowAlertDialog.getLatestAlertDialog();
		pregunta.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		esperarTareas();
		assertEquals("Has dejado de seguir a la empresa", ShadowToast.getTextOfLatestToast());
		assertEquals(0, lista.getAdapter().getCount());
		assertEquals("2", seguimiento(1));

		// With no followed company left, reopening the screen hides the list and shows
		// boton_leer_qr with its text in its place.
		lista(main, "Empresas", R.id.empresas_listado);
		assertEquals(View.GONE, main.findViewById(R.id.empresas_listado).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.boton_leer_qr).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.texto_leer_qr).getVisibility());
	}

	@Test
	public void seguirUnaEmpresaLeyendoSuQr() throws Exception {
		// The camera feature is declared before the app opens; the scanner is then only checked by
		// class name in the started intent, not run.
		shadowOf(contexto().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		MainActivity main = abrirComoAna();
		ListView lista = lista(main, "Empresas", R.id.empresas_listado);
		main.findViewById(R.id.boton_leer_qr_empresas).performClick();
		Intent lector = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(ZBarScannerActivity.class.getName(), lector.getComponent().getClassName());

		// The scan result arrives between a pause and a resume, as when the user comes back from
		// the scanner; the scanned text "3" is the id of the company to follow.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
		shadowOf(main).receiveResult(lector, Activity.RESULT_OK, new Intent().putExtra(ZBarConstants.SCAN_RESULT, "3"));
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
		esperarTareas();

		assertEquals("1", seguimiento(3));
		// The list is fetched again and polled until it shows two companies, since the follow and
		// the reload happen in the background.
		ListView nueva = (ListView) main.findViewById(R.id.empresas_listado);
		esperar(() -> nueva.getAdapter().getCount() == 2);
		contiene(textos(main.findViewById(R.id.content_frame)), "Taberna La Galvelor", "Gimnasio Chamartín");

		main.findViewById(R.id.boton_leer_qr_empresas).performClick();
		// A cancelled scan must not follow anyone, even when it carries text: company 4 stays at
		// "0".
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, new Intent().putExtra(ZBarConstants.SCAN_RESULT, "4"));
		assertEquals("0", seguimiento(4));
	}

	@Test
	public void sinRedEnPrimerPlanoAvisaYAlVolverLoQuita() {
		MainActivity main = abrirComoAna();
		ConnectivityManager cm = (ConnectivityManager) contexto().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network is kept so the test can restore it after simulating the
		// disconnection.
		NetworkInfo red = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		contexto().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		esperarTareas();
		assertTrue(MainActivity.notInternet);
		assertEquals("Su dispositivo se ha desconectado de internet", ShadowToast.getTextOfLatestToast());

		shadowOf(cm).setActiveNetworkInfo(red);
		contexto().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		esperarTareas();
		assertFalse(MainActivity.notInternet);

		// Once the activity is paused, the same disconnection leaves notInternet false, so the app
		// only reacts while it is in the foreground.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
		shadowOf(cm).setActiveNetworkInfo(null);
		contexto().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		esperarTareas();
		assertFalse(MainActivity.notInternet);
	}

	@Test
	public void provinciaGuardadaEnLaBaseDeDatos() {
		ConectionBD bd = new ConectionBD(contexto(), "galvelor.db", null, 1);
		// The local database starts empty, and getProvincia then gives "KO"; a second insert keeps
		// a single row holding the latest name, and updateProvincia replaces it.
		assertEquals(0, bd.getNumberProvincias());
		assertEquals("KO", bd.getProvincia());
		bd.insertProvincia("Madrid");
		assertEquals("Madrid", bd.getProvincia());
		bd.insertProvincia("A Coruña");
		assertEquals(1, bd.getNumberProvincias());
		assertEquals("A Coruña", bd.getProvincia());
		bd.updateProvincia("Las Palmas");
		assertEquals("Las Palmas", bd.getProvincia());
	}
}
