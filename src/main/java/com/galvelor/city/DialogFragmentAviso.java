/*
 * Shows a full-screen, untitled notice dialog with a title text, a message and an icon, all set
 * through the setters before showing. Tapping anywhere on the layout's background cancels it, and
 * show commits the fragment with state loss allowed.
 */
package com.galvelor.city;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.galvelor.R;

public class DialogFragmentAviso extends SherlockDialogFragment{

	private String nombre;
	private String mensaje;
	/**
	 * This is the default icon, kept when setIcono is not called.
	 */
	private int imagen = R.drawable.aviso_ok;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		final Dialog dialog = new Dialog(getActivity());
		  // Android requires window features to be requested before setContentView, and throws if
		  // one is requested after content is added.
		  dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		  dialog.getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
		  
		  dialog.setContentView(R.layout.dialog_fragment_aviso);
		  //Poner textos y cargar imagen
		  TextView nombre = (TextView)dialog.findViewById(R.id.textView1Celda);
		  nombre.setText(this.nombre); 
		  
		  TextView mensaje = (TextView)dialog.findViewById(R.id.textView2);
		  mensaje.setText(this.mensaje); 
		  
		  ImageView icono = (ImageView)dialog.findViewById(R.id.imageView1);
		  icono.setImageResource(imagen);
		  
		  LinearLayout fondo = (LinearLayout) dialog.findViewById(R.id.layout_dialog);
		  fondo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.cancel();
					
				}
			});
		
		// A transparent window background leaves only the layout's own drawing visible around the
		// content.
		dialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.show();
		
	   return dialog;
	}
	
	/**
	 * Como DialogFragment.show, pero el aviso de una respuesta que llega con la app en segundo
	 * plano, con su estado ya guardado, se muestra al volver en vez de cerrar la app.
	 */
	@Override
	public void show(FragmentManager manager, String tag) {
		manager.beginTransaction().add(this, tag).commitAllowingStateLoss();
	}
	
	/**
	 * The fields are read only in onCreateDialog, so these setters must run before show; calls
	 * made after the dialog is built don't change it.
	 */
	public void setFragmenteNombre(String nombre)
	{
		this.nombre = nombre;
	}
	
	public void setFragmentMensaje(String mensaje)
	{
		this.mensaje = mensaje;
	}
	
	public void setIcono(int imagen)
	{
		this.imagen = imagen;
	}
}
