/*
 * Shows the signed-in user's email and full name from MainActivity.usuario and offers two actions:
 * opening the password change screen, or signing out. Signing out clears the user fields in memory
 * and passes the cleared user to conexion.updateRegistroUsuario, then calls deleteUser. It then
 * rebuilds the drawer menu, enables the action bar home button, returns to FragmentPrincipal and
 * shows a confirmation dialog.
 */
package com.galvelor.city;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.galvelor.R;
import com.galvelor.adapters.LateralMenuAdapter;

public class FragmentMiCuenta extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		getActivity().setTitle("Mi cuenta");
		View view = inflater.inflate(R.layout.fragment_micuenta, container,
				false);

		TextView email = (TextView) view.findViewById(R.id.textView6);
		email.setText(((MainActivity) getActivity()).usuario.getEmail());
		
		TextView nombre = (TextView) view.findViewById(R.id.textView4);
		// The name is shown as first name and surnames joined by a single space.
		nombre.setText(((MainActivity) getActivity()).usuario.getNombre() + " " + ((MainActivity) getActivity()).usuario.getApellidos());

		ImageButton cambiar = (ImageButton) view.findViewById(R.id.imageButton1);
		cambiar.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				FragmentManager fragmentManager = getFragmentManager();
				fragmentManager
						.beginTransaction()
						.replace(R.id.content_frame,
								new FragmentCambiarPassword(), "CambiarPass")
						.commit();
			}
		});
		
		ImageButton salir = (ImageButton) view.findViewById(R.id.imageButton2);
		// The fields are reset before updateRegistroUsuario so that the stored record receives the
		// guest values: "No", empty strings and id 0.
		salir.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				((MainActivity) getActivity()).usuario
				.setValor_registrado("No");
				((MainActivity) getActivity()).usuario.setEmail("");
				((MainActivity) getActivity()).usuario.setNombre("");
				((MainActivity) getActivity()).usuario.setApellidos("");
				((MainActivity) getActivity()).usuario.setId(0);

				((MainActivity) getActivity()).conexion
				.updateRegistroUsuario(((MainActivity) getActivity()).usuario);
				((MainActivity) getActivity()).conexion
				.deleteUser();
				
				// The registration value was just set to "No", so this takes the else branch and
				// the drawer shows titlesUnRegister.
				if (((MainActivity) getActivity()).usuario
						.getValor_registrado().equals("Si")) {
					((MainActivity) getActivity()).mDrawerList.setAdapter(new LateralMenuAdapter(
							((MainActivity) getActivity()).getApplicationContext(), ((MainActivity) getActivity()).titlesRegister));
				} else {
					((MainActivity) getActivity()).mDrawerList.setAdapter(new LateralMenuAdapter(
							((MainActivity) getActivity()).getApplicationContext(), ((MainActivity) getActivity()).titlesUnRegister));
				}
				
				((MainActivity) getActivity()).getSupportActionBar()
				.setDisplayHomeAsUpEnabled(true);
				((MainActivity) getActivity()).getSupportActionBar()
				.setHomeButtonEnabled(true);
				
				// Replaces the current screen with the main screen, tagged "Cerca de ti", before
				// showing the sign-out notice.
				FragmentManager fragmentManager = getFragmentManager();
				fragmentManager
						.beginTransaction()
						.replace(R.id.content_frame,
								new FragmentPrincipal(), "Cerca de ti")
						.commit();
				
				DialogFragmentAviso fragment1 = new DialogFragmentAviso();			
				fragment1.setFragmenteNombre("Sesión cerrada");
				fragment1.setFragmentMensaje("Ha salido de su sesión de usuario de la aplicación");			
				fragment1.show(getFragmentManager(), "");
			}
		});

		return view;
	}
}
