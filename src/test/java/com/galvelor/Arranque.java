package com.galvelor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.galvelor.city.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * Arranque de la app tal como lo haria el lanzador de Android: Loading, su pausa y la
 * MainActivity que Loading abre, con el servidor de stubs/ y una ubicacion de GPS.
 * Se lanza con: mvn -B -q test -Dtest=Arranque -Dmaven.test.redirectTestOutputToFile=false
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Arranque extends PruebaBase {

	@Test
	public void arrancar() throws Exception {
		ponerUbicacion(40.4168, -3.7038);
		MainActivity main = arrancarDesdeLoading();
		esperar(() -> main.rejilla != null);
		esperarTareas();

		View pantalla = main.getWindow().getDecorView();
		System.out.println("Pantalla: " + main.getTitle());
		for (String t : textos(pantalla)) {
			System.out.println("  " + t.replace("\n", " / "));
		}
		pantalla.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		pantalla.layout(0, 0, 480, 800);
		Bitmap imagen = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		pantalla.draw(new Canvas(imagen));
		File png = new File("target/pantalla.png");
		FileOutputStream salida = new FileOutputStream(png);
		imagen.compress(Bitmap.CompressFormat.PNG, 100, salida);
		salida.close();
		System.out.println("Captura: " + png.getAbsolutePath());
	}
}
