/*
 * Checks MainActivity's startup and its navigation drawer. Starting from the loading screen ends
 * on the nearby-offers fragment, and each drawer row opens its own fragment, both for a visitor
 * and for a saved user. The rows depend on state: a visitor sees Registro and Identificarte, while
 * a saved user gets a header row with name and e-mail, followed by coupon, company and account
 * rows.
 */
package com.galvelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;

import com.galvelor.city.FragmentIdentificar;
import com.galvelor.city.FragmentMiCuenta;
import com.galvelor.city.FragmentMisCupones;
import com.galvelor.city.FragmentNotificaciones;
import com.galvelor.city.FragmentOfertasProvincia;
import com.galvelor.city.FragmentPrincipal;
import com.galvelor.city.FragmentRegistro;
import com.galvelor.city.FragmentSeguirEmpresaQR;
import com.galvelor.city.MainActivity;
import com.galvelor.models.DetalleOferta;

import java.util.Arrays;

import org.junit.Test;

public class MainActivityTest extends PruebaBase {

	@Test
	public void loadingAbreLaPantallaPrincipalConLasOfertasYElMenuSinRegistro() throws Exception {
		ponerUbicacion(40.4168, -3.7038);
		MainActivity main = arrancarDesdeLoading();
		// The rejilla field is set once the offers arrive. Item 0 is the nearest offer.
		esperar(() -> main.rejilla != null);

		assertTrue(actual(main) instanceof FragmentPrincipal);
		assertEquals("Cerca de ti", main.getTitle());
		assertEquals("Menú degustación para dos", ((DetalleOferta) main.rejilla.getItem(0)).getTitulo());
		assertEquals(Arrays.asList("Notificaciones", "Cerca de ti", "Por provincia", "Registro", "Identificarte"), titulosMenu(main));
	}

	@Test
	public void cadaFilaDeLosMenusAbreSuPantalla() {
		ponerUbicacion(40.4168, -3.7038);
		MainActivity main = abrirApp();
		comprobarFila(main, "Notificaciones", FragmentNotificaciones.class);
		comprobarFila(main, "Por provincia", FragmentOfertasProvincia.class);
		comprobarFila(main, "Registro", FragmentRegistro.class);
		comprobarFila(main, "Identificarte", FragmentIdentificar.class);
		comprobarFila(main, "Cerca de ti", FragmentPrincipal.class);

		// Saving a user and opening the app again rebuilds the drawer with the header row first.
		usuarioGuardado(1, "Ana", "García López", "ana@galvelor.example");
		MainActivity registrado = abrirApp();
		assertEquals(Arrays.asList("Ana García López\nana@galvelor.example", "Notificaciones", "Cerca de ti", "Por provincia", "Mis cupones", "Empresas", "Mi cuenta"), titulosMenu(registrado));
		comprobarFila(registrado, "Mis cupones", FragmentMisCupones.class);
		comprobarFila(registrado, "Empresas", FragmentSeguirEmpresaQR.class);
		comprobarFila(registrado, "Mi cuenta", FragmentMiCuenta.class);
		// The header row leads nowhere: clicking it keeps the same fragment instance.
		Fragment antes = actual(registrado);
		pulsarMenu(registrado, "Ana García López\nana@galvelor.example");
		assertSame(antes, actual(registrado));
	}

	/**
	 * Taps a drawer row by title and checks the resulting fragment class. The title is passed as
	 * the failure message, so a broken row is named in the report.
	 */
	private static void comprobarFila(MainActivity main, String titulo, Class<?> pantalla) {
		pulsarMenu(main, titulo);
		assertEquals(titulo, pantalla, actual(main).getClass());
	}
}
