package com.galvelor.city;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.galvelor.R;

/*
 * Clase encargada de crear la pantalla de carga
 * y ponerla durante 1,5s y luego dar paso a la 
 * actividad principal.
 */

public class Loading extends Activity {
	
	// Evento que se ejecuta al invocar a la actividad
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		// Se elimina el Activity title bar
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		// Se pone la aplicacion en fullscreen
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				             WindowManager.LayoutParams.FLAG_FULLSCREEN);
			
		setContentView(R.layout.pantalla_de_carga);
			
		// Creo un nuevo thread
		Thread timer = new Thread() {
			// Runs off the UI thread. The finally block makes sure navigation happens even if the
			// sleep is interrupted.
			public void run() {
				try {
					// Ponemos en pausa el thread 1500ms
					sleep(1500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
					// Creo un Intent con el Activity principal
					Intent actividadPrincipal = new Intent("com.galvelor.city.MainActivity");
					// Hago que vaya al Activity principal
					startActivity(actividadPrincipal);
					// Destruyo el Activity
					finish();
				}
			}
		};	
		// Arranco el thread creado
		timer.start();
	}
}
