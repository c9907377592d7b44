/*
 * Drives the coupon screens of MainActivity under Robolectric against the test server reached
 * through servicio: getting a coupon from an offer's detail, listing the user's coupons, and
 * redeeming one by typing a PIN into an alert dialog. Each test opens the app, moves through
 * drawer rows and list clicks, then checks the screen (notices read by aviso, background
 * drawables, visibilities) and also the server state through JSON queries such as get-cupones and
 * get-ofertas. The helpers must run in order: abrirMisCupones waits for the list's adapter before
 * abrirCupon clicks a row, and pedirCanje needs the redeem fragment's image_cupon on screen. Some
 * tests rotate the activity, send it away until the response arrives, or stop the server, and then
 * check that the outcome still shows.
 */
package com.galvelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.galvelor.city.FragmentCanjeoCupon;
import com.galvelor.city.MainActivity;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class CuponesTest extends PruebaBase {

	/**
	 * Reads an offer's remaining units from the server's offer list for group 1 by scanning
	 * entries for a matching id. It returns 0 when the id is absent, so a missing offer and an
	 * exhausted one look the same. Example: offer 1 reads 19 after one acquisition, and
	 * OfertasTest reads 20 for it before any.
	 */
	private int unidades(int idOferta) throws Exception {
		JSONArray ofertas = new JSONArray(servicio("ofertas/get-ofertas.php?grupo=1"));
		for (int i = 0; i < ofertas.length(); i++) {
			if (ofertas.getJSONObject(i).getInt("id") == idOferta) {
				return ofertas.getJSONObject(i).getInt("unidades");
			}
		}
		return 0;
	}

	/**
	 * Opens the coupon list from the drawer and waits through esperar until the ListView has an
	 * adapter. Callers call getCount or click rows right after, which would fail on a null adapter
	 * without this wait. It is called again after each change to reload the list from the server.
	 */
	private static ListView abrirMisCupones(MainActivity main) {
		pulsarMenu(main, "Mis cupones");
		ListView lista = (ListView) main.findViewById(R.id.lv_cupones);
		esperar(() -> lista.getAdapter() != null);
		return lista;
	}

	private static void abrirCupon(MainActivity main, ListView lista, int posicion) {
		// No row view is passed and the id repeats the position, so the row is chosen by position
		// alone.
		lista.performItemClick(null, posicion, posicion);
		// Lets the click's queued work finish before the fragment type is checked.
		esperarTareas();
		assertTrue(actual(main) instanceof FragmentCanjeoCupon);
	}

	/**
	 * Returns the resource id that the view's background was created from, read through
	 * Robolectric's shadow. Tests compare it with canjear, texto_canjeado or mensaje_caducado to
	 * tell which state the redeem button shows.
	 */
	private static int fondo(View v) {
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	/** Escribe el pin en el dialogo que abre el boton de canjear y pulsa Validar. */
	private static void canjearConPin(MainActivity main, String pin) {
		// pedirCanje alone leaves the reply pending, which the rotation test relies on. The wait
		// here lets the reply be handled before callers read aviso.
		pedirCanje(main, pin);
		esperarTareas();
	}

	private static void pedirCanje(MainActivity main, String pin) {
		// On an expired coupon this click opens no new dialog, so the latest alert dialog found
		// next would be an older one.
		main.findViewById(R.id.image_cupon).performClick();
		AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
		// The first EditText under the dialog's decor view gets the PIN. An empty string is also
		// typed by one test, to check that it is rejected.
		editText(dialogo.getWindow().getDecorView()).setText(pin);
		dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/**
	 * Depth-first search that returns the first EditText found in pre-order, or null when the tree
	 * has none. The loop condition checks instanceof ViewGroup on every pass, so a leaf that is
	 * not an EditText ends the loop without a cast.
	 */
	private static EditText editText(View v) {
		if (v instanceof EditText) {
			return (EditText) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			EditText e = editText(((ViewGroup) v).getChildAt(i));
			if (e != null) {
				return e;
			}
		}
		return null;
	}

	@Test
	public void adquirirUnCuponDesdeElDetalleDeLaOferta() throws Exception {
		MainActivity main = abrirComoAna();
		abrirOferta(main, "Menú degustación para dos");

		// The user starts with 4 coupons, so a successful acquisition brings the count to 5 and
		// offer 1's units from 20 to 19.
		main.findViewById(R.id.bt_adquirir_cupon1).performClick();
		// The assertions must not run until guardando stops showing, which marks the end of the
		// acquisition request.
		esperar(() -> !main.guardando.isShowing());

		assertEquals(Arrays.asList("Galvelor", "¡Enhorabuena! Ya tienes el cupón en Mis cupones."), aviso());
		assertEquals(19, unidades(1));
		assertEquals(5, new JSONArray(servicio("cupones/get-cupones.php?idUsuario=1")).length());
	}

	@Test
	public void elCuponAdquiridoConLaAppEnSegundoPlanoSeAvisaAlVolver() throws Exception {
		MainActivity main = abrirComoAna();
		abrirOferta(main, "Menú degustación para dos");
		// The click is fired through volverTrasLaRespuesta. The success notice must still appear
		// afterwards, and the server must still record the unit.
		volverTrasLaRespuesta(() -> main.findViewById(R.id.bt_adquirir_cupon1).performClick());

		assertEquals(Arrays.asList("Galvelor", "¡Enhorabuena! Ya tienes el cupón en Mis cupones."), aviso());
		assertEquals(19, unidades(1));
	}

	@Test
	public void sinUnidadesNoSeAdquiere() throws Exception {
		MainActivity main = abrirComoAna();
		abrirOferta(main, "Curso intensivo de inglés");
		// This offer, acquired below as id 6, starts with 5 units. The five server calls for user
		// 2 use them all up before this user presses the button.
		contiene(textos(main.findViewById(R.id.content_frame)), "¡Sólo 5 disponibles!");
		for (int i = 0; i < 5; i++) {
			servicio("cupones/adquirir-cupones.php?idUsuario=2&idOferta=6");
		}

		main.findViewById(R.id.bt_adquirir_cupo2).performClick();
		esperar(() -> !main.guardando.isShowing());

		// With 0 units left the server refuses, and this user keeps the 4 coupons they started
		// with.
		assertEquals(Arrays.asList("Galvelor", "Lo sentimos, no quedan unidades de esta oferta."), aviso());
		assertEquals(4, new JSONArray(servicio("cupones/get-cupones.php?idUsuario=1")).length());
	}

	@Test
	public void girarLaPantallaAntesDeLaRespuestaAlAdquirirListarCanjearYVerElCupon() throws Exception {
		MainActivity main = abrirComoAna();
		abrirOferta(main, "Menú degustación para dos");
		// girarAntesDeLaRespuesta returns the activity recreated by the rotation. Offer 1 dropping
		// to 19 shows that the request still reached the server.
		MainActivity girada = girarAntesDeLaRespuesta(() -> main.findViewById(R.id.bt_adquirir_cupon1).performClick());
		assertEquals(19, unidades(1));

		List<String> menu = titulosMenu(girada);
		// The click goes to app.get(), the live activity after the last rotation. The row index is
		// taken from the titles read from girada.
		MainActivity otra = girarAntesDeLaRespuesta(() -> app.get().mDrawerList.performItemClick(null, menu.indexOf("Mis cupones"), 0));
		abrirCupon(otra, abrirMisCupones(otra), 0);
		// The redemption with the right PIN is sent before the rotation. Estado 1 on the first
		// coupon shows the server stored it.
		girarAntesDeLaRespuesta(() -> pedirCanje(otra, "1234"));
		assertEquals(1, new JSONArray(servicio("cupones/get-cupones.php?idUsuario=1")).getJSONObject(0).getInt("estado"));

		ListView lista = abrirMisCupones(app.get());
		// No assertion follows this rotation, so this step only fails if it throws.
		girarAntesDeLaRespuesta(() -> lista.performItemClick(null, 3, 3));
	}

	@Test
	public void servidorCaidoAlAdquirirCanjearOListarLosCupones() throws Exception {
		MainActivity main = abrirComoAna();
		abrirOferta(main, "Menú degustación para dos");
		// The server is brought down just before the acquisition. The notice title is checked, but
		// its message is not.
		caeElServidor();
		main.findViewById(R.id.bt_adquirir_cupon1).performClick();
		esperarTareas();
		assertEquals("Galvelor", aviso().get(0));

		abrirCupon(main, abrirMisCupones(main), 0);
		caeElServidor();
		canjearConPin(main, "1234");
		assertEquals(Arrays.asList("Galvelor", "Intenta canjear más tarde el cupón"), aviso());
		// A failed redemption leaves the button on the canjear drawable, so it can be tried again.
		assertEquals(R.drawable.canjear, fondo(main.findViewById(R.id.image_cupon)));

		// With the server fully stopped, reloading the list gives 0 rows and shows the no-coupons
		// text.
		servidor.detener();
		assertEquals(0, abrirMisCupones(main).getAdapter().getCount());
		assertEquals(View.VISIBLE, main.findViewById(R.id.tv_no_cupones).getVisibility());
	}

	@Test
	public void misCuponesMuestraCadaCupon() {
		MainActivity main = abrirComoAna();
		ListView lista = abrirMisCupones(main);

		assertEquals("Mis cupones", main.getTitle());
		// User 1's seeded list has 4 coupons. Row 0 is open and shows prices plus an expiry date,
		// and row 1 is redeemed and shows Canjeado where the date would be.
		assertEquals(4, lista.getAdapter().getCount());
		assertEquals(Arrays.asList("Menú degustación para dos", "50€", "25€", "Disponible hasta:", "31/12/2035"),
				textos(lista.getAdapter().getView(0, null, lista)));
		assertEquals(Arrays.asList("Lavado y planchado de cinco camisas", "15€", "9€", "Canjeado"),
				textos(lista.getAdapter().getView(1, null, lista)));
		// Both empty-state views stay INVISIBLE when coupons exist.
		assertEquals(View.INVISIBLE, main.findViewById(R.id.tv_no_cupones).getVisibility());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.image_mensaje).getVisibility());
	}

	@Test
	public void sinCuponesElAvisoYConVersionAnteriorNoSeAbren() throws Exception {
		// Setting the installed versionCode to 0 makes the app treat this build as out of date for
		// redeeming.
		shadowOf(contexto().getPackageManager()).getInternalMutablePackageInfo(contexto().getPackageName()).versionCode = 0;
		ponerUbicacion(40.4168, -3.7038);
		// User 2 starts with no coupons, so the list is empty and both empty-state views turn
		// VISIBLE.
		usuarioGuardado(2, "Luis", "Pérez", "luis@galvelor.example");
		MainActivity main = abrirApp();
		ListView lista = abrirMisCupones(main);
		assertEquals(0, lista.getAdapter().getCount());
		assertEquals(View.VISIBLE, main.findViewById(R.id.tv_no_cupones).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.image_mensaje).getVisibility());
		// No update dialog shows while the list is empty.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// One coupon is added directly on the server, so the next load has one row and brings up
		// the update notice.
		servicio("cupones/adquirir-cupones.php?idUsuario=2&idOferta=1");
		lista = abrirMisCupones(main);
		assertEquals(1, lista.getAdapter().getCount());
		assertEquals(Arrays.asList("Galvelor", "Para canjear los cupones es necesario actualizar la versión de la aplicación"), aviso());
		lista.performItemClick(null, 0, 0);
		esperarTareas();
		// The title staying on Mis cupones shows that the row click opened no redeem screen.
		assertEquals("Mis cupones", main.getTitle());
	}

	@Test
	public void canjearConElPinDelComercio() throws Exception {
		MainActivity main = abrirComoAna();
		abrirCupon(main, abrirMisCupones(main), 0);
		assertEquals("Canjear cupón", main.getTitle());
		// The redeem screen shows the offer title, the business and the holder's full name.
		contiene(textos(main.findViewById(R.id.content_frame)), "Menú degustación para dos", "Taberna La Galvelor", "Ana García López");

		canjearConPin(main, "1234");

		assertEquals(Arrays.asList("Galvelor", "¡Cupón canjeado!"), aviso());
		// After a valid PIN the button switches to texto_canjeado, the server reports estado 1,
		// and the list row's dias field reads Canjeado.
		assertEquals(R.drawable.texto_canjeado, fondo(main.findViewById(R.id.image_cupon)));
		assertEquals(1, new JSONArray(servicio("cupones/get-cupones.php?idUsuario=1")).getJSONObject(0).getInt("estado"));
		ListView lista = abrirMisCupones(main);
		assertEquals("Canjeado", ((android.widget.TextView) lista.getAdapter().getView(0, null, lista).findViewById(R.id.dias)).getText().toString());
	}

	@Test
	public void pinErroneoCaducadoCanjeadoYCuponDeImagen() throws Exception {
		MainActivity main = abrirComoAna();
		// Rows by position in the seeded list: 2 is expired, 1 is redeemed, 0 is open and 3 is an
		// image coupon.
		abrirCupon(main, abrirMisCupones(main), 2);
		assertEquals(R.drawable.mensaje_caducado, fondo(main.findViewById(R.id.image_cupon)));
		AlertDialog antes = ShadowAlertDialog.getLatestAlertDialog();
		main.findViewById(R.id.image_cupon).performClick();
		// assertSame shows that clicking an expired coupon opened no new dialog.
		assertSame(antes, ShadowAlertDialog.getLatestAlertDialog());

		abrirCupon(main, abrirMisCupones(main), 1);
		assertEquals(R.drawable.texto_canjeado, fondo(main.findViewById(R.id.image_cupon)));

		abrirCupon(main, abrirMisCupones(main), 0);
		canjearConPin(main, "9999");
		assertEquals(Arrays.asList("¡Ups!", "¡Pin incorrecto! Inténtalo de nuevo"), aviso());
		// An empty PIN gets the same rejection as a wrong one.
		canjearConPin(main, "");
		assertEquals(Arrays.asList("¡Ups!", "¡Pin incorrecto! Inténtalo de nuevo"), aviso());
		assertEquals(R.drawable.canjear, fondo(main.findViewById(R.id.image_cupon)));
		// After both failures the coupon stays at estado 0 and the button stays on canjear.
		assertEquals(0, new JSONArray(servicio("cupones/get-cupones.php?idUsuario=1")).getJSONObject(0).getInt("estado"));

		abrirCupon(main, abrirMisCupones(main), 3);
		// The image coupon shows imagenCanjeo, 160 pixels wide once loaded, and has no image_cupon
		// view at all.
		esperarImagen(main, R.id.indicadorImagenCanjeo);
		assertEquals(160, ((BitmapDrawable) ((ImageView) main.findViewById(R.id.imagenCanjeo)).getDrawable()).getBitmap().getWidth());
		assertNull(main.findViewById(R.id.image_cupon));
	}
}
