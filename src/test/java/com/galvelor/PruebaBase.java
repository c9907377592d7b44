package com.galvelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.galvelor.backend.ServidorBackend;
import com.galvelor.bd.ConectionBD;
import com.galvelor.city.FragmentDetalleOferta;
import com.galvelor.city.Loading;
import com.galvelor.city.MainActivity;
import com.galvelor.models.DetalleOferta;
import com.galvelor.models.UsuarioRegistrado;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Base de las pruebas: un servidor de pruebas nuevo por prueba, la app apuntando a el y ayudas
 * para esperar a las tareas en segundo plano y recorrer la pantalla.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PruebaBase {

	/**
	 * Replaced by caeElServidor(), so keep reading this field rather than caching the server or
	 * its URL.
	 */
	protected ServidorBackend servidor;

	/** La app que abrio abrirApp(), para girar su pantalla. */
	protected static ActivityController<MainActivity> app;

	/** Las tareas retenidas por retenerTareas(), que se sueltan al acabar aunque falle la prueba. */
	private static CountDownLatch retenidas = new CountDownLatch(0);

	/** Lo que lanzan los hilos en segundo plano: en un telefono, la app se cierra. */
	private static final List<Throwable> cierres = new CopyOnWriteArrayList<Throwable>();

	@Before
	public void iniciarServidor() throws Exception {
		// The list is static and outlives each test, so it is emptied before the handler starts
		// filling it again.
		cierres.clear();
		// An exception on a background thread would otherwise go unnoticed here; detenerServidor()
		// fails the test if any was recorded.
		Thread.setDefaultUncaughtExceptionHandler((hilo, e) -> cierres.add(e));
		servidor = ServidorBackend.iniciar(0);
		System.setProperty("galvelor.urlBase", servidor.getUrlBase());
		// These statics of MainActivity keep their values from one test to the next in the same
		// JVM, so each test starts them from known values.
		MainActivity.isForeground = false;
		MainActivity.notInternet = false;
		MainActivity.number_notificaciones = 0;
	}

	/** Se cae el servidor: lo que ya esta abierto en la app sigue llamando al caido, lo nuevo a otro. */
	protected void caeElServidor() {
		// The old server is stopped first, so anything still holding its URL gets a failed
		// connection rather than an answer.
		servidor.detener();
		servidor = ServidorBackend.iniciar(0);
		System.setProperty("galvelor.urlBase", servidor.getUrlBase());
	}

	@After
	public void detenerServidor() {
		// Releases a latch left by retenerTareas() if the test failed before releasing it.
		// Otherwise the held task keeps blocking the queued tasks. The initial latch has count 0,
		// so this does nothing when no latch was held.
		retenidas.countDown();
		// The server is stopped before the assertion, so it stops even when the assertion fails.
		servidor.detener();
		assertEquals("la app se cerro en segundo plano", Collections.emptyList(), cierres);
	}

	protected static Context contexto() {
		return RuntimeEnvironment.getApplication();
	}

	/** Da al dispositivo una ubicacion, como lo haria el GPS de un telefono. */
	protected static void ponerUbicacion(double lat, double lng) {
		LocationManager lm = (LocationManager) contexto().getSystemService(Context.LOCATION_SERVICE);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(l);
	}

	/** Apaga todos los proveedores de ubicacion. */
	protected static void sinUbicacion() {
		LocationManager lm = (LocationManager) contexto().getSystemService(Context.LOCATION_SERVICE);
		for (String p : lm.getAllProviders()) {
			shadowOf(lm).setProviderEnabled(p, false);
		}
	}

	/** Guarda un usuario registrado en la base de datos de la app, como tras un login anterior. */
	protected static void usuarioGuardado(int id, String nombre, String apellidos, String email) {
		new ConectionBD(contexto(), "galvelor.db", null, 1).insertRegistroUsuario(new UsuarioRegistrado(id, "Si", nombre, apellidos, email));
	}

	/** Abre la app con Ana ya identificada y su rejilla de ofertas cargada. */
	protected static MainActivity abrirComoAna() {
		// The location is set before the app opens, so the app already has a position when it
		// starts.
		ponerUbicacion(40.4168, -3.7038);
		usuarioGuardado(1, "Ana", "García López", "ana@galvelor.example");
		MainActivity main = abrirApp();
		// rejilla is filled by a background load, so its being non-null means the grid has
		// arrived.
		esperar(() -> main.rejilla != null);
		return main;
	}

	/** Arranca como el lanzador: Loading, su pausa y la actividad que abre su Intent. */
	protected static MainActivity arrancarDesdeLoading() throws Exception {
		Loading carga = Robolectric.buildActivity(Loading.class).setup().get();
		// Loading starts the next activity only after its pause, so it is polled until the Intent
		// is queued.
		esperar(() -> shadowOf(carga).peekNextStartedActivity() != null);
		Intent siguiente = shadowOf(carga).getNextStartedActivity();
		// The target is resolved through the package manager, not assumed. asSubclass throws if it
		// is not a MainActivity.
		String clase = contexto().getPackageManager().resolveActivity(siguiente, 0).activityInfo.name;
		MainActivity main = Robolectric.buildActivity(Class.forName(clase).asSubclass(MainActivity.class), siguiente).setup().get();
		esperarTareas();
		return main;
	}

	protected static MainActivity abrirApp() {
		// Kept in the static field so the lifecycle helpers below can drive the same activity.
		app = Robolectric.buildActivity(MainActivity.class).setup();
		esperarTareas();
		return app.get();
	}

	/** Retiene las tareas en segundo plano de la app, que corren en fila, hasta soltarlas. */
	private static CountDownLatch retenerTareas() {
		CountDownLatch estas = new CountDownLatch(1);
		retenidas = estas;
		// AsyncTask.execute queues on the serial executor. Every task the app queues after this
		// one waits until the latch is released.
		AsyncTask.execute(() -> {
			try {
				estas.await();
			} catch (InterruptedException e) {
				// Restores the interrupt flag that await() cleared.
				Thread.currentThread().interrupt();
			}
		});
		return estas;
	}


	/** Da el paso (sin esperar) y deja la app en segundo plano hasta que llegan sus respuestas. */
	protected static MainActivity volverTrasLaRespuesta(Runnable paso) {
		CountDownLatch retenidas = retenerTareas();
		paso.run();
		// The activity is stopped and its state saved while the responses are still held, so they
		// arrive with the app in the background.
		app.pause().stop().saveInstanceState(new Bundle());
		retenidas.countDown();
		esperarTareas();
		app.restart().resume();
		esperarTareas();
		return app.get();
	}

	/**
	 * Da el paso (sin esperar) y gira la pantalla antes de que lleguen sus respuestas; las deja
	 * llegar y devuelve la actividad nueva, que no debe quedar con un dialogo de carga abierto.
	 */
	protected static MainActivity girarAntesDeLaRespuesta(Runnable paso) {
		CountDownLatch retenidas = retenerTareas();
		paso.run();
		// Runs the work the step posted, such as showing a loading dialog, before the activity is
		// recreated.
		shadowOf(Looper.getMainLooper()).idle();
		app.recreate();
		retenidas.countDown();
		esperarTareas();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Only dialogs of the new activity count. Those of the destroyed one are ignored.
			assertFalse("queda un dialogo de carga abierto", d instanceof ProgressDialog && d.isShowing() && deLaActividad(d.getContext(), app.get()));
		}
		return app.get();
	}

	private static boolean deLaActividad(Context c, Activity actividad) {
		// A dialog's context may wrap the activity (for example a theme wrapper), so base contexts
		// are followed until a non-wrapper is reached.
		return c == actividad || c instanceof ContextWrapper && deLaActividad(((ContextWrapper) c).getBaseContext(), actividad);
	}

	/** Deja correr la cola principal hasta que la condicion se cumple (10 s como mucho). */
	protected static void esperar(Callable<Boolean> condicion) {
		long fin = System.currentTimeMillis() + 10000;
		try {
			while (System.currentTimeMillis() < fin) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condicion.call()) {
					return;
				}
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// Reached only when the 10 s run out without the condition holding. An exception thrown by
		// the condition is rethrown at once as a RuntimeException.
		throw new AssertionError("la condicion no se cumplio a tiempo");
	}

	/** Espera a que no queden tareas en segundo plano de la app ni mensajes pendientes. */
	protected static void esperarTareas() {
		ThreadPoolExecutor fondo = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long fin = System.currentTimeMillis() + 10000;
		int quietas = 0;
		try {
			// Needs 5 quiet polls in a row (about 100 ms). A finished task can post work that
			// starts another task, so a single quiet poll is not enough. Unlike esperar(), running
			// out of time ends the wait silently.
			while (quietas < 5 && System.currentTimeMillis() < fin) {
				shadowOf(Looper.getMainLooper()).idle();
				quietas = fondo.getActiveCount() == 0 && fondo.getQueue().isEmpty() ? quietas + 1 : 0;
				Thread.sleep(20);
			}
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		// Delivers the messages posted by the last task to finish.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static Fragment actual(MainActivity a) {
		return a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** Pulsa la fila del menu lateral que tiene ese texto. */
	protected static void pulsarMenu(MainActivity a, String titulo) {
		ListAdapter adaptador = a.mDrawerList.getAdapter();
		for (int i = 0; i < adaptador.getCount(); i++) {
			// The adapter items are compared as strings, so the match is on the exact text.
			if (titulo.equals(adaptador.getItem(i))) {
				a.mDrawerList.performItemClick(adaptador.getView(i, null, a.mDrawerList), i, i);
				esperarTareas();
				return;
			}
		}
		throw new AssertionError("no hay fila " + titulo);
	}

	protected static List<String> titulosMenu(MainActivity a) {
		List<String> titulos = new ArrayList<String>();
		for (int i = 0; i < a.mDrawerList.getAdapter().getCount(); i++) {
			titulos.add((String) a.mDrawerList.getAdapter().getItem(i));
		}
		return titulos;
	}

	/** Los textos visibles de una vista y sus hijas. */
	protected static List<String> textos(View v) {
		List<String> t = new ArrayList<String>();
		// A hidden or gone view drops its whole subtree. Empty texts are skipped, and the order is
		// depth-first.
		if (v.getVisibility() != View.VISIBLE) {
			return t;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			t.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				t.addAll(textos(((ViewGroup) v).getChildAt(i)));
			}
		}
		return t;
	}

	protected static void contiene(List<String> textos, String... esperados) {
		for (String e : esperados) {
			assertTrue("falta \"" + e + "\" en " + textos, textos.contains(e));
		}
	}

	/**
	 * Titulo y mensaje del ultimo aviso (DialogFragmentAviso) que sigue a la vista; lo cierra
	 * tocandolo, como el usuario.
	 */
	protected static List<String> aviso() {
		List<Dialog> dialogos = ShadowDialog.getShownDialogs();
		// The shown-dialogs list keeps closed dialogs too, so the search starts from the newest
		// and skips any that is not showing.
		for (int i = dialogos.size() - 1; i >= 0; i--) {
			Dialog d = dialogos.get(i);
			if (d.isShowing() && d.findViewById(R.id.textView1Celda) != null) {
				List<String> t = Arrays.asList(((TextView) d.findViewById(R.id.textView1Celda)).getText().toString(),
						((TextView) d.findViewById(R.id.textView2)).getText().toString());
				d.findViewById(R.id.layout_dialog).performClick();
				esperarTareas();
				return t;
			}
		}
		throw new AssertionError("no hay aviso");
	}

	/** Pide al servidor de pruebas un servicio (GET) y devuelve su respuesta. */
	protected String servicio(String ruta) throws Exception {
		try (Scanner s = new Scanner(new URL(servidor.getUrlBase() + "/mobile/services/" + ruta).openStream(), "UTF-8")) {
			// The "\\A" delimiter reads the whole body as one token. An empty body makes next()
			// throw NoSuchElementException.
			return s.useDelimiter("\\A").next();
		}
	}

	/** Pulsa en la rejilla de Cerca de ti la oferta con ese titulo. */
	protected static void abrirOferta(MainActivity main, String titulo) {
		AdapterView<?> rejilla = (AdapterView<?>) main.findViewById(R.id.lista_rejilla_principal);
		for (int i = 0; i < rejilla.getCount(); i++) {
			if (((DetalleOferta) rejilla.getItemAtPosition(i)).getTitulo().equals(titulo)) {
				// No row view is passed, so a listener that reads the clicked view would get null.
				rejilla.performItemClick(null, i, i);
				esperarTareas();
				assertTrue(actual(main) instanceof FragmentDetalleOferta);
				esperarImagen(main, R.id.progressBarDetalle);
				return;
			}
		}
		throw new AssertionError("no esta la oferta " + titulo);
	}

	/** Espera a que la pantalla termine de cargar su imagen (se oculta su indicador). */
	protected static void esperarImagen(MainActivity main, int indicador) {
		esperar(() -> main.findViewById(indicador).getVisibility() != View.VISIBLE);
	}
}
