/*
 * Exercises offer browsing in MainActivity under Robolectric: the nearby grid sorted by distance,
 * the list without a location, filters by province and by category, grouped offers, the detail
 * screen and the map. It also covers a lost connection, a stopped server and rotation. Most tests
 * set a location, open the app and wait until main.rejilla is set, then act through the helpers at
 * the end: vista and rejilla look up views inside the current fragment, titulos reads titles from
 * the grid adapter, and tocarOferta clicks a grid item and waits for the detail image. Assertions
 * read text, visibility and colour from the fragment view, and read unit counts from the server.
 */
package com.galvelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galvelor.city.FragmentCategorias;
import com.galvelor.city.FragmentDetalleOferta;
import com.galvelor.city.FragmentIdentificar;
import com.galvelor.city.FragmentMap;
import com.galvelor.city.FragmentOfertasGrupo;
import com.galvelor.city.FragmentOfertasProvincia;
import com.galvelor.city.FragmentPrincipal;
import com.galvelor.city.MainActivity;
import com.galvelor.jsonparser.JsonOfertas;
import com.galvelor.models.DetalleOferta;
import com.galvelor.utilidades.Utilidades;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Las ofertas: cerca, sin ubicacion, por provincia y categoria, grupos, detalle y mapa. */
public class OfertasTest extends PruebaBase {

	/**
	 * Titles in the order the nearby grid shows them for the location used here. The list without
	 * a location holds the same eight offers in a different order.
	 */
	private static final List<String> CERCA = Arrays.asList("Menú degustación para dos", "Masaje relajante de 60 minutos",
			"Un mes de gimnasio", "Curso intensivo de inglés", "Lavado y planchado de cinco camisas",
			"Entrada de cine gratis", "Excursión en barco por la costa", "Vale de 50€ por 30€");

	@Test
	public void cercaDeTiListaLasOfertasMasCercanasPrimeroConDistanciaPreciosEImagen() {
		ponerUbicacion(40.4168, -3.7038);
		MainActivity main = abrirApp();
		esperar(() -> main.rejilla != null);

		assertEquals("Cerca de ti", main.getTitle());
		assertEquals(CERCA, titulos(main));
		// The nearest offer is shown as 28 m away, and another offer's distance is shown as 1.642
		// km.
		contiene(pantalla(main), "50%", "28 m", "50€", "25€", "1.642 km", "¡Sólo 8 disponibles!");
		View fila = rejilla(main).getChildAt(0);
		TextView antes = (TextView) fila.findViewById(R.id.tv_precio_inicial);
		// The original price is drawn struck through, which is checked through the STRIKE_THRU
		// paint flag.
		assertTrue((antes.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		ImageView imagen = (ImageView) fila.findViewById(R.id.detalleImagen);
		// The grid image counts as loaded once the ImageView holds a bitmap 160 pixels wide. The
		// cached copy looked up by the offer's image field is 120 high.
		esperar(() -> imagen.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) imagen.getDrawable()).getBitmap().getWidth() == 160);
		Bitmap guardada = main.cacheImagenes.obtenerImagen(((DetalleOferta) main.rejilla.getItem(0)).getImagen());
		assertEquals(120, guardada.getHeight());

		// El detalle toma la imagen de la cache, sin descargarla otra vez
		tocarOferta(main, 0);
		ImageView enDetalle = (ImageView) actual(main).getView().findViewById(R.id.detalleImagen);
		// assertSame shows that the detail reused the cached Bitmap instance. The hidden progress
		// bar shows the image was ready.
		assertSame(guardada, ((BitmapDrawable) enDetalle.getDrawable()).getBitmap());
		assertEquals(View.INVISIBLE, actual(main).getView().findViewById(R.id.progressBarDetalle).getVisibility());
	}

	@Test
	public void sinUbicacionPideProvinciaYOfertasListaTodasSinDistancia() {
		sinUbicacion();
		MainActivity main = abrirApp();

		// Without a location the app opens on the province filter titled Filtrar, and the second
		// drawer row reads Ofertas instead of Cerca de ti.
		assertTrue(actual(main) instanceof FragmentOfertasProvincia);
		assertEquals("Filtrar", main.getTitle());
		assertEquals(Arrays.asList("Notificaciones", "Ofertas", "Por provincia", "Registro", "Identificarte"), titulosMenu(main));

		pulsarMenu(main, "Ofertas");
		esperar(() -> main.rejilla != null);
		assertEquals("Ofertas", main.getTitle());
		assertEquals(Arrays.asList("Menú degustación para dos", "Masaje relajante de 60 minutos", "Un mes de gimnasio",
				"Curso intensivo de inglés", "Entrada de cine gratis", "Lavado y planchado de cinco camisas",
				"Vale de 50€ por 30€", "Excursión en barco por la costa"), titulos(main));
		// Distance uses GONE, not INVISIBLE, so the hidden view takes no space in the row.
		assertEquals(View.GONE, rejilla(main).getChildAt(0).findViewById(R.id.tvdistancia).getVisibility());
	}

	@Test
	public void porProvinciaYCategoriaListaSoloEsasOfertas() {
		ponerUbicacion(40.4168, -3.7038);
		MainActivity main = abrirApp();
		pulsarMenu(main, "Por provincia");
		Spinner provincias = (Spinner) vista(main, R.id.provincias);
		esperar(() -> provincias.getAdapter() != null);
		// The three provinces appear in this order, so index 2 is Madrid.
		assertEquals(Arrays.asList("A Coruña", "Las Palmas", "Madrid"), main.list_provincias);
		assertEquals(3, provincias.getCount());

		provincias.setSelection(2);
		vista(main, R.id.comer).performClick();
		vista(main, R.id.belleza).performClick();
		assertEquals(Color.BLACK, ((TextView) vista(main, R.id.textViewComer)).getCurrentTextColor());
		// Gray marks the selected category and black an unselected one. After comer and then
		// belleza, only belleza is gray, so one category is active at a time.
		assertEquals(Color.GRAY, ((TextView) vista(main, R.id.textViewBelleza)).getCurrentTextColor());
		vista(main, R.id.btnSubmit).performClick();
		esperar(() -> main.rejilla != null);

		assertTrue(actual(main) instanceof FragmentPrincipal);
		// The province name becomes the title, and Madrid plus belleza leaves a single offer.
		assertEquals("Madrid", main.getTitle());
		assertEquals(Arrays.asList("Masaje relajante de 60 minutos"), titulos(main));
		// La provincia sustituye a la ubicacion: sin distancia
		assertEquals(View.GONE, rejilla(main).getChildAt(0).findViewById(R.id.tvdistancia).getVisibility());
	}

	@Test
	public void provinciaSinOfertasDeEsaCategoriaYCategoriaDesmarcada() {
		ponerUbicacion(40.4168, -3.7038);
		MainActivity main = abrirApp();
		pulsarMenu(main, "Por provincia");
		esperar(() -> ((Spinner) vista(main, R.id.provincias)).getAdapter() != null);
		vista(main, R.id.comer).performClick();
		vista(main, R.id.btnSubmit).performClick();
		esperarTareas();

		// The spinner was left at its first entry, so the title is A Coruña, where no offer
		// matches comer.
		assertEquals("A Coruña", main.getTitle());
		assertEquals(0, rejilla(main).getAdapter().getCount());
		// An empty result leaves main.rejilla null while the grid still gets an adapter with 0
		// items.
		assertNull(main.rejilla);
		assertEquals(View.VISIBLE, vista(main, R.id.tv_no_ofertas).getVisibility());
		assertEquals(View.VISIBLE, vista(main, R.id.image_mensaje).getVisibility());
		contiene(pantalla(main), "¡Lo sentimos! No hay ofertas disponibles.");

		// La segunda vez la lista de provincias ya esta; pulsar dos veces la categoria la quita
		pulsarMenu(main, "Por provincia");
		// The three provinces are already present right after opening, with no wait.
		assertEquals(3, ((Spinner) vista(main, R.id.provincias)).getCount());
		vista(main, R.id.comer).performClick();
		vista(main, R.id.comer).performClick();
		assertEquals(Color.BLACK, ((TextView) vista(main, R.id.textViewComer)).getCurrentTextColor());
		vista(main, R.id.btnSubmit).performClick();
		esperar(() -> main.rejilla != null);
		assertEquals(Arrays.asList("Entrada de cine gratis", "Lavado y planchado de cinco camisas"), titulos(main));
		// Entrada gratis: sin descuento ni precio anterior ("0€")
		View fila = rejilla(main).getChildAt(0);
		assertEquals(View.INVISIBLE, fila.findViewById(R.id.tv_descuento).getVisibility());
		assertEquals(View.INVISIBLE, fila.findViewById(R.id.tv_precio_inicial).getVisibility());
		assertEquals("0€", ((TextView) fila.findViewById(R.id.tv_precio_final)).getText().toString());
		// With offers listed, the empty-state text goes back to INVISIBLE.
		assertEquals(View.INVISIBLE, vista(main, R.id.tv_no_ofertas).getVisibility());
	}

	@Test
	public void categoriasDeLaBarraFiltranLasOfertas() {
		ponerUbicacion(40.4168, -3.7038);
		MainActivity main = abrirApp();
		esperar(() -> main.rejilla != null);

		// Menu item 1 opens a category dialog. Its imageView3 selects category "3", which leaves
		// only the gym offer.
		shadowOf(main).clickMenuItem(1);
		esperarTareas();
		ShadowDialog.getLatestDialog().findViewById(R.id.imageView3).performClick();
		esperar(() -> main.rejilla != null);
		assertEquals(Arrays.asList("Un mes de gimnasio"), titulos(main));
		assertEquals("3", main.categoriaSeleccionada);

		shadowOf(main).clickMenuItem(1);
		esperarTareas();
		// imageView10 in the same dialog brings back the full nearby list in CERCA order.
		ShadowDialog.getLatestDialog().findViewById(R.id.imageView10).performClick();
		esperar(() -> main.rejilla != null);
		assertEquals(CERCA, titulos(main));

		// Menu item 2 opens the Categorías grid fragment.
		shadowOf(main).clickMenuItem(2);
		esperarTareas();
		assertTrue(actual(main) instanceof FragmentCategorias);
		assertEquals("Categorías", main.getTitle());
		GridView categorias = (GridView) vista(main, R.id.lista_categorias);
		// A fresh cell from getView is passed as the clicked view. Grid position 3 gives the
		// English course, while dialog choice 3 gave the gym, so position and category id differ.
		categorias.performItemClick(categorias.getAdapter().getView(3, null, categorias), 3, 3);
		esperar(() -> main.rejilla != null);
		assertEquals(Arrays.asList("Curso intensivo de inglés"), titulos(main));
	}

	@Test
	public void ofertaAgrupadaAbreSuGrupoYCadaUnaSuDetalle() {
		ponerUbicacion(40.4168, -3.7038);
		MainActivity main = abrirApp();
		esperar(() -> main.rejilla != null);
		// The second nearby offer heads a group, so touching it opens FragmentOfertasGrupo instead
		// of the detail.
		tocarOferta(main, 1);

		assertTrue(actual(main) instanceof FragmentOfertasGrupo);
		assertEquals("Ofertas agrupadas", main.getTitle());
		assertEquals("Spa y bienestar en el Retiro", ((TextView) vista(main, R.id.titulo_agrudadas)).getText().toString());
		assertEquals(Arrays.asList("Masaje relajante de 60 minutos", "Circuito spa para dos"), titulos(main));

		tocarOferta(main, 1);
		assertTrue(actual(main) instanceof FragmentDetalleOferta);
		contiene(pantalla(main), "Circuito spa para dos", "80€", "45€", "Spa Retiro");
		// Position 1 in the group is the spa circuit, and its id 3 becomes ofertaSeleccionada.
		assertEquals(3, main.ofertaSeleccionada.getId());
	}

	@Test
	public void detalleMuestraLaOfertaYSusBotonesLlevanAIdentificarse() throws Exception {
		ponerUbicacion(40.4168, -3.7038);
		MainActivity main = abrirApp();
		esperar(() -> main.rejilla != null);
		tocarOferta(main, 0);

		assertEquals("Detalles", main.getTitle());
		contiene(pantalla(main), "Menú degustación para dos", "50€", "25€", "31/12/2035",
				"Siete platos de cocina madrileña con vino de la casa.", "Reserva previa. De lunes a jueves.",
				"Taberna La Galvelor", "Calle Mayor 1, Madrid", "910000001", "reservas@tabernagalvelor.example");
		// The units line is INVISIBLE for this offer, while the English course shows its five
		// remaining.
		assertEquals(View.INVISIBLE, vista(main, R.id.detalleNumeroUnidades).getVisibility());
		vista(main, R.id.webEmpresaDetalle).performClick();
		// The web button starts an activity whose data is the business site, read back from the
		// shadow's next started activity.
		assertEquals("http://www.tabernagalvelor.example", shadowOf(main).getNextStartedActivity().getDataString());

		vista(main, R.id.bt_adquirir_cupon1).performClick();
		esperarTareas();
		// With no saved user, both acquire buttons lead to FragmentIdentificar.
		assertTrue(actual(main) instanceof FragmentIdentificar);

		pulsarMenu(main, "Cerca de ti");
		esperar(() -> main.rejilla != null);
		tocarOferta(main, 0);
		vista(main, R.id.bt_adquirir_cupo2).performClick();
		esperarTareas();
		assertTrue(actual(main) instanceof FragmentIdentificar);
		// Offer 1 still has 20 units because no coupon was issued.
		assertEquals(20, unidades(1));
	}

	@Test
	public void detalleYMapaOcultanTelefonoYEmailQueFaltanYElEnvioPorEmail() {
		ponerUbicacion(40.4168, -3.7038);
		MainActivity main = abrirApp();
		esperar(() -> main.rejilla != null);
		tocarOferta(main, 3);

		contiene(pantalla(main), "Curso intensivo de inglés", "99€", "¡Sólo 5 disponibles!", "Academia Complutense");
		// The offer at position 3 has no phone, e-mail or previous price, so those labels and
		// values are INVISIBLE.
		for (int id : new int[] {R.id.textView13, R.id.telefonoEmpresaDetalle, R.id.textView15, R.id.correoEmpresaDetalle, R.id.tv_precioantes3}) {
			assertEquals(View.INVISIBLE, vista(main, id).getVisibility());
		}
		vista(main, R.id.boton_ver_mapa).performClick();
		esperarTareas();
		// The map screen hides its own copies of the missing fields, the ids ending in 2.
		for (int id : new int[] {R.id.textView132, R.id.telefonoEmpresaDetalle2, R.id.textView152, R.id.correoEmpresaDetalle2}) {
			assertEquals(View.INVISIBLE, vista(main, id).getVisibility());
		}

		pulsarMenu(main, "Cerca de ti");
		esperar(() -> main.rejilla != null);
		tocarOferta(main, 2);
		// For the gym offer, tc_caducidad holds the text Envío por email.
		assertEquals("Envío por email", ((TextView) vista(main, R.id.tc_caducidad)).getText().toString());
	}

	@Test
	public void mapaMarcaLaOfertaYSeguirLlevaAIdentificarseTambienLaSegundaVez() {
		ponerUbicacion(40.4168, -3.7038);
		MainActivity main = abrirApp();
		esperar(() -> main.rejilla != null);
		tocarOferta(main, 0);
		vista(main, R.id.boton_ver_mapa).performClick();
		esperarTareas();

		assertTrue(actual(main) instanceof FragmentMap);
		assertEquals("Detalles", main.getTitle());
		// The map marker text joins business, offer title and coordinates with line breaks.
		contiene(pantalla(main), "Taberna La Galvelor\nMenú degustación para dos\n(40.4169, -3.7035)",
				"Calle Mayor 1, Madrid", "910000001", "reservas@tabernagalvelor.example", "www.tabernagalvelor.example");
		// botonNoSeguir is hidden, and with no saved user botonSeguir leads to identification.
		assertEquals(View.INVISIBLE, vista(main, R.id.botonNoSeguir).getVisibility());
		vista(main, R.id.botonSeguir).performClick();
		esperarTareas();
		assertTrue(actual(main) instanceof FragmentIdentificar);

		pulsarMenu(main, "Cerca de ti");
		esperar(() -> main.rejilla != null);
		tocarOferta(main, 2);
		vista(main, R.id.boton_ver_mapa).performClick();
		esperarTareas();
		assertTrue(actual(main) instanceof FragmentMap);
		// Opening the map again for another offer shows that offer's business, so nothing carries
		// over from the first visit.
		contiene(pantalla(main), "Gimnasio Chamartín\nUn mes de gimnasio\n(40.4722, -3.6825)", "Gimnasio Chamartín");
	}

	@Test
	public void trasIdentificarseVuelveALaRejillaGuardadaSinPedirlaOtraVez() {
		ponerUbicacion(40.4168, -3.7038);
		MainActivity main = abrirApp();
		esperar(() -> main.rejilla != null);
		// The grid object is kept so identity checks can prove that logging in from the detail
		// returns to this same adapter without a new request.
		Object guardada = main.rejilla;
		tocarOferta(main, 2);
		vista(main, R.id.bt_adquirir_cupon1).performClick();
		esperarTareas();
		((EditText) vista(main, R.id.editText3)).setText("ana@galvelor.example");
		((EditText) vista(main, R.id.editText4)).setText("secreto1");
		// imageButton1 submits the e-mail and password typed into the identification form.
		vista(main, R.id.imageButton1).performClick();
		esperarTareas();

		assertTrue(actual(main) instanceof FragmentPrincipal);
		assertEquals("Cerca de ti", main.getTitle());
		assertSame(guardada, main.rejilla);
		assertSame(guardada, rejilla(main).getAdapter());
		// index_ofert_select still holds position 2, the offer touched before logging in.
		assertEquals(2, main.index_ofert_select);
	}

	@Test
	public void sinConexionCadaPantallaAvisaConUps() {
		ponerUbicacion(40.4168, -3.7038);
		MainActivity main = abrirApp();
		esperar(() -> main.rejilla != null);
		ConnectivityManager cm = (ConnectivityManager) contexto().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Clearing the active network info makes the connection look absent, so each screen below
		// should show the ¡Ups! dialog.
		shadowOf(cm).setActiveNetworkInfo(null);

		tocarOferta(main, 0);
		assertUps();
		// The offer does not open, and the grid fragment stays current.
		assertTrue(actual(main) instanceof FragmentPrincipal);

		pulsarMenu(main, "Por provincia");
		assertUps();
		// The province spinner gets no adapter without a connection.
		assertNull(((Spinner) vista(main, R.id.provincias)).getAdapter());

		shadowOf(main).clickMenuItem(2);
		esperarTareas();
		assertUps();

		pulsarMenu(main, "Cerca de ti");
		assertUps();
		// Cerca de ti without a connection leaves main.rejilla null.
		assertNull(main.rejilla);
	}

	@Test
	public void servidorCaidoLlevaAElegirProvincia() {
		servidor.detener();
		ponerUbicacion(40.4168, -3.7038);
		MainActivity main = abrirApp();
		esperar(() -> actual(main) instanceof FragmentOfertasProvincia);

		// Stopping the server before launch has the same effect as having no location: noUbicacion
		// is set, the title is Filtrar, and the second drawer row is Ofertas.
		assertTrue(main.noUbicacion);
		assertEquals("Filtrar", main.getTitle());
		assertEquals("Ofertas", titulosMenu(main).get(1));
	}

	@Test
	public void servidorCaidoConLaAppEnSegundoPlanoLlevaAElegirProvinciaAlVolver() {
		ponerUbicacion(40.4168, -3.7038);
		MainActivity main = abrirApp();
		esperar(() -> main.rejilla != null);
		servidor.detener();
		// The row is clicked by its index through volverTrasLaRespuesta. Once the failed response
		// is handled, the province filter is current.
		volverTrasLaRespuesta(() -> main.mDrawerList.performItemClick(null, titulosMenu(main).indexOf("Cerca de ti"), 0));

		assertTrue(actual(main) instanceof FragmentOfertasProvincia);
	}

	@Test
	public void servidorCaidoAlAbrirUnGrupoNoMuestraOfertas() {
		ponerUbicacion(40.4168, -3.7038);
		MainActivity main = abrirApp();
		esperar(() -> main.rejilla != null);
		servidor.detener();
		tocarOferta(main, 1);

		assertTrue(actual(main) instanceof FragmentOfertasGrupo);
		// The group fragment still opens, but its grid is empty and tv_no_ofertas is VISIBLE.
		assertEquals(0, rejilla(main).getAdapter().getCount());
		assertEquals(View.VISIBLE, vista(main, R.id.tv_no_ofertas).getVisibility());
	}

	@Test
	public void girarLaPantallaAntesDeLasOfertasODeLaImagenYEnElMapa() {
		ponerUbicacion(40.4168, -3.7038);
		// The activity is built inside girarAntesDeLaRespuesta, so the rotation happens before the
		// first offers arrive, and app is reassigned to the new controller.
		MainActivity main = girarAntesDeLaRespuesta(() -> app = Robolectric.buildActivity(MainActivity.class).setup());
		esperar(() -> main.rejilla != null);
		assertEquals(CERCA, titulos(main));

		// Each step works on the activity returned by the previous rotation, clicking with a null
		// view.
		MainActivity otra = girarAntesDeLaRespuesta(() -> rejilla(main).performItemClick(null, 0, 0));
		esperar(() -> otra.rejilla != null);
		MainActivity grupo = girarAntesDeLaRespuesta(() -> rejilla(otra).performItemClick(null, 1, 1));
		esperar(() -> grupo.rejilla != null);

		tocarOferta(grupo, 0);
		vista(grupo, R.id.boton_ver_mapa).performClick();
		esperarTareas();
		// Recreating the activity from the map screen leaves FragmentPrincipal current.
		app.recreate();
		esperarTareas();
		assertTrue(actual(app.get()) instanceof FragmentPrincipal);
	}

	@Test
	public void provinciaElegidaConElServidorCaidoVuelveAElegirProvinciaSinRepetir() {
		ponerUbicacion(40.4168, -3.7038);
		MainActivity main = abrirApp();
		pulsarMenu(main, "Por provincia");
		esperar(() -> ((Spinner) vista(main, R.id.provincias)).getAdapter() != null);
		((Spinner) vista(main, R.id.provincias)).setSelection(2);
		servidor.detener();
		vista(main, R.id.btnSubmit).performClick();
		esperarTareas();

		// Madrid is chosen while the server is up. The submit then fails and returns to the
		// province filter with noUbicacion set.
		assertTrue(actual(main) instanceof FragmentOfertasProvincia);
		assertTrue(main.noUbicacion);
	}

	/**
	 * Searches only the current fragment's view, so views of other fragments are not found.
	 */
	private static View vista(MainActivity main, int id) {
		return actual(main).getView().findViewById(id);
	}

	private static GridView rejilla(MainActivity main) {
		return (GridView) vista(main, R.id.lista_rejilla_principal);
	}

	private static List<String> pantalla(MainActivity main) {
		return textos(actual(main).getView());
	}

	/** Los titulos de las ofertas que muestra la rejilla de la pantalla. */
	private static List<String> titulos(MainActivity main) {
		// Reads adapter items rather than child views, so offers outside the visible rows are
		// included too.
		List<String> t = new ArrayList<String>();
		for (int i = 0; i < rejilla(main).getAdapter().getCount(); i++) {
			t.add(((DetalleOferta) rejilla(main).getAdapter().getItem(i)).getTitulo());
		}
		return t;
	}

	/**
	 * Clicks a grid item with the cell built by getView and lets queued tasks finish. When the
	 * result is a detail screen it also waits for the image through progressBarDetalle, and other
	 * screens skip that wait.
	 */
	private static void tocarOferta(MainActivity main, int posicion) {
		GridView g = rejilla(main);
		g.performItemClick(g.getAdapter().getView(posicion, null, g), posicion, posicion);
		esperarTareas();
		if (actual(main) instanceof FragmentDetalleOferta) {
			esperarImagen(main, R.id.progressBarDetalle);
		}
	}

	private static void assertUps() {
		// Checks that the latest dialog is showing with the ¡Ups! title and the text from
		// Utilidades.messageNoConexion(). Dismissing it means the next call fails unless a new
		// dialog appears.
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals("¡Ups!", ((TextView) d.findViewById(R.id.textView1Celda)).getText().toString());
		assertEquals(Utilidades.messageNoConexion(), ((TextView) d.findViewById(R.id.textView2)).getText().toString());
		d.dismiss();
	}

	/** Las unidades que el servidor guarda de la oferta. */
	private int unidades(int idOferta) throws Exception {
		// Queries the grouped-offer service by main offer id through the app's own JsonOfertas and
		// reads the units of the first entry. An empty array throws a JSONException here.
		String json = new JsonOfertas().getJSONFromUrl(servidor.getUrlBase() + "/mobile/services/ofertas/get-ofertas-agrupadas.php?idOfertaPrincipal=" + idOferta);
		return new JSONArray(json).getJSONObject(0).getInt("unidades");
	}
}
