/*
 * Presents a full-screen picker of category images. Each tap records the choice on MainActivity,
 * clears its cached grid state, replaces content_frame with a fresh FragmentPrincipal tagged
 * "Cerca de ti", and then cancels the picker. Eight images pass an idCategoria argument and a
 * matching categoriaSeleccionada string, while the last one passes no arguments and an empty
 * selection. The host activity must be MainActivity, since every listener and clear_rejilla cast
 * getActivity() to it.
 */
package com.galvelor.city;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;

import com.galvelor.R;

public class DialogFragmentCategorias extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		 // The dialog is built as a plain Dialog from the activity rather than from an
		 // onCreateView layout, so every view is found through dialog.findViewById.
		 final Dialog dialog = new Dialog(getActivity());
		  // Android requires this window feature to be requested before setContentView.
		  dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		  dialog.getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
		  
		  dialog.setContentView(R.layout.dialog_fragment_categorias);
		 
		  ImageView comer = (ImageView)dialog.findViewById(R.id.imageView1);
		  comer.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					Bundle args = new Bundle();
		            // Each handler sends idCategoria as an int in the fragment's arguments and
		            // stores the same number as a String in categoriaSeleccionada; here both are
		            // 1.
		            args.putInt("idCategoria", 1);
		            clear_rejilla();
		            ((MainActivity) getActivity()).categoriaSeleccionada = "1";
		            Fragment fragment = new FragmentPrincipal();
		            fragment.setArguments(args);
		            FragmentManager fragmentManager = getFragmentManager();
					// commit() queues the transaction instead of running it at once, so the fields
					// set above are already in place when the new FragmentPrincipal starts. Every
					// category and the unfiltered list reuse the same tag "Cerca de ti".
					fragmentManager.beginTransaction().replace(R.id.content_frame, fragment,"Cerca de ti").commit();
					// Cancelling closes the picker once the new list has been queued.
					dialog.cancel();
				}
			});
		  
		  ImageView belleza = (ImageView)dialog.findViewById(R.id.imageView2);
		  belleza.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					Bundle args = new Bundle();
		            args.putInt("idCategoria", 2);
		            clear_rejilla();
		            ((MainActivity) getActivity()).categoriaSeleccionada = "2";
		            Fragment fragment = new FragmentPrincipal();
		            fragment.setArguments(args);
		            FragmentManager fragmentManager = getFragmentManager();
					fragmentManager.beginTransaction().replace(R.id.content_frame, fragment,"Cerca de ti").commit();
					dialog.cancel();
				}
			});
		  
		  ImageView deportes = (ImageView)dialog.findViewById(R.id.imageView3);
		  deportes.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Bundle args = new Bundle();
		            args.putInt("idCategoria", 3);
		            clear_rejilla();
		            ((MainActivity) getActivity()).categoriaSeleccionada ="3";
		            Fragment fragment = new FragmentPrincipal();
		            fragment.setArguments(args);
		            FragmentManager fragmentManager = getFragmentManager();
					fragmentManager.beginTransaction().replace(R.id.content_frame, fragment,"Cerca de ti").commit();
					dialog.cancel();
				}
			});
		  
		  ImageView formacion = (ImageView)dialog.findViewById(R.id.imageView4);
		  formacion.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Bundle args = new Bundle();
		            // Images and ids don't line up in order: imageView4 sends 8, while imageView5
		            // to imageView8 send 4 to 7.
		            args.putInt("idCategoria", 8);
		            clear_rejilla();
		            Fragment fragment = new FragmentPrincipal();
		            fragment.setArguments(args);
		            ((MainActivity) getActivity()).categoriaSeleccionada = "8";
		            FragmentManager fragmentManager = getFragmentManager();
					fragmentManager.beginTransaction().replace(R.id.content_frame, fragment,"Cerca de ti").commit();
					dialog.cancel();
				}
			});
		  
		  ImageView ocio = (ImageView)dialog.findViewById(R.id.imageView5);
		  ocio.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Bundle args = new Bundle();
		            args.putInt("idCategoria", 4);
		            clear_rejilla();
		            ((MainActivity) getActivity()).categoriaSeleccionada ="4";
		            Fragment fragment = new FragmentPrincipal();
		            fragment.setArguments(args);
		            FragmentManager fragmentManager = getFragmentManager();
					fragmentManager.beginTransaction().replace(R.id.content_frame, fragment,"Cerca de ti").commit();
					dialog.cancel();
				}
			});
		  
		  ImageView servicios = (ImageView)dialog.findViewById(R.id.imageView6);
		  servicios.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Bundle args = new Bundle();
		            args.putInt("idCategoria", 5);
		            clear_rejilla();
		            ((MainActivity) getActivity()).categoriaSeleccionada = "5";
		            Fragment fragment = new FragmentPrincipal();
		            fragment.setArguments(args);
		            FragmentManager fragmentManager = getFragmentManager();
					fragmentManager.beginTransaction().replace(R.id.content_frame, fragment,"Cerca de ti").commit();
					dialog.cancel();
				}
			});
		  
		  ImageView compras = (ImageView)dialog.findViewById(R.id.imageView7);
		  compras.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Bundle args = new Bundle();
		            args.putInt("idCategoria", 6);
		            clear_rejilla();
		            ((MainActivity) getActivity()).categoriaSeleccionada =  "6";
		            Fragment fragment = new FragmentPrincipal();
		            fragment.setArguments(args);
		            FragmentManager fragmentManager = getFragmentManager();
					fragmentManager.beginTransaction().replace(R.id.content_frame, fragment,"Cerca de ti").commit();
					dialog.cancel();
				}
			});
		  
		  ImageView viajar = (ImageView)dialog.findViewById(R.id.imageView8);
		  viajar.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Bundle args = new Bundle();
		            args.putInt("idCategoria", 7);
		            Fragment fragment = new FragmentPrincipal();
		            fragment.setArguments(args);
		            clear_rejilla();
		            ((MainActivity) getActivity()).categoriaSeleccionada = "7";
		            FragmentManager fragmentManager = getFragmentManager();
					fragmentManager.beginTransaction().replace(R.id.content_frame, fragment,"Cerca de ti").commit();
					dialog.cancel();
				}
			});
		  
		  ImageView todas = (ImageView)dialog.findViewById(R.id.imageView10);
		  todas.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// No arguments are set, so FragmentPrincipal gets no idCategoria, and
					// categoriaSeleccionada becomes the empty string rather than null.
					Fragment fragment = new FragmentPrincipal();
		            FragmentManager fragmentManager = getFragmentManager();
					fragmentManager.beginTransaction().replace(R.id.content_frame, fragment,"Cerca de ti").commit();
					dialog.cancel();
					// This runs after commit() and cancel(), but still within the same click and
					// before the queued replace executes.
					clear_rejilla();
					((MainActivity) getActivity()).categoriaSeleccionada = "";
				}
			});
	
		 // A transparent window background leaves only the layout visible around the images.
		 dialog.getWindow().setBackgroundDrawable(
				 new ColorDrawable(android.graphics.Color.TRANSPARENT));
		 
		  dialog.show();
		  
		return dialog;
	}
	
	/**
	 * Nulls MainActivity.rejilla and sets index_ofert_select back to 0, so the next
	 * FragmentPrincipal doesn't start from the previous category's grid or selected position.
	 * Every listener calls it before its fragment transaction executes.
	 */
	public void clear_rejilla()
	{
		 ((MainActivity)getActivity()).rejilla = null;
         ((MainActivity)getActivity()).index_ofert_select = 0;
	}

	
}
