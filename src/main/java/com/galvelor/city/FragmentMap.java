/*
 * Shows the details of the offer that the hosting MainActivity holds in ofertaSeleccionada: the
 * company's name, address, phone, email and web, plus a map marker at the offer's position. It
 * also lets the user in MainActivity.usuario follow or unfollow that company. On creation a
 * signed-in user's follow state is fetched by ObtenerSeguimientoEmpresa. That state decides which
 * of the two buttons is shown and which of dejar_seguir_empresa, crear_seguimiento or
 * seguir_empresa it calls. Each of those checks connectivity and then starts an AsyncTask that
 * calls a server script. The task's onPostExecute swaps the buttons and rebinds the listener, so
 * the next tap does the opposite action.
 */
package com.galvelor.city;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.galvelor.R;
import com.galvelor.utilidades.JSONParser;
import com.galvelor.utilidades.Utilidades;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentMap extends Fragment {
	/**
	 * Map taken from the map fragment in onCreateView; it holds the offer marker and the camera
	 * position.
	 */
	private GoogleMap googleMap;
	private int mapType = GoogleMap.MAP_TYPE_NORMAL;
	/**
	 * Result of the latest connectivity check; onCreateView and each follow action refresh it
	 * before deciding whether to call the server.
	 */
	boolean internet;

	/**
	 * Server root read in onCreateView; every background task builds its script URL from it, so
	 * the tasks depend on onCreateView having run first.
	 */
	public String url_base;
	/**
	 * Kept as fields because the task callbacks toggle these buttons' visibility and rebind their
	 * listeners after each server reply; the code always makes one visible and the other invisible
	 * together.
	 */
	public Button seguir;
	public Button no_seguir;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		getActivity().setTitle("Detalles");
		View v = inflater.inflate(R.layout.fragment_mapa, container, false);

		url_base = Utilidades.getUrlBase();

		TextView nombreEmpresa = (TextView) v
				.findViewById(R.id.nombreEmpesaDetalle2);
		nombreEmpresa.setText(((MainActivity) getActivity()).ofertaSeleccionada
				.getEmpresa().getNombre());

		TextView direccionEmpresa = (TextView) v
				.findViewById(R.id.direccionEmpresaDetalle2);
		direccionEmpresa
				.setText(((MainActivity) getActivity()).ofertaSeleccionada
						.getEmpresa().getDirecion());

		TextView telefonoEmpresa = (TextView) v
				.findViewById(R.id.telefonoEmpresaDetalle2);
		TextView labelTelefono = (TextView) v.findViewById(R.id.textView132);
		String telefono = ((MainActivity) getActivity()).ofertaSeleccionada
				.getEmpresa().getTelefono();

		// A phone stored as "0" counts as no phone; setting height 0 as well as INVISIBLE
		// collapses the row instead of leaving a blank gap.
		if (telefono.equals("0")) {
			labelTelefono.setVisibility(View.INVISIBLE);
			telefonoEmpresa.setVisibility(View.INVISIBLE);
			labelTelefono.setHeight(0);
			telefonoEmpresa.setHeight(0);
		} else {
			telefonoEmpresa.setText(telefono);
		}

		TextView emailEmpresa = (TextView) v.findViewById(R.id.correoEmpresaDetalle2);
		emailEmpresa.setText(((MainActivity) getActivity()).ofertaSeleccionada
				.getEmpresa().getEmail());
		
		TextView nombreEmailEmpresa = (TextView) v.findViewById(R.id.textView152);
		// An empty email hides its label and value the same way as a missing phone.
		if (((MainActivity) getActivity()).ofertaSeleccionada
				.getEmpresa().getEmail().equals("")) {
			emailEmpresa.setVisibility(View.INVISIBLE);
			nombreEmailEmpresa.setVisibility(View.INVISIBLE);
			emailEmpresa.setHeight(0);
			nombreEmailEmpresa.setHeight(0);
		}else{
			emailEmpresa.setText(((MainActivity) getActivity()).ofertaSeleccionada
					.getEmpresa().getEmail());
		}

		TextView webEmpresa = (TextView) v.findViewById(R.id.webEmpresaDetalle2);
		final String web = ((MainActivity) getActivity()).ofertaSeleccionada
				.getEmpresa().getDir_web();
		 webEmpresa.setText(web);
		 // Only a non-empty web address gets a click handler, so an empty one shows blank text and
		 // does nothing when tapped.
		 if (!web.equals("")) {
			 webEmpresa.setOnClickListener(new OnClickListener() {
	
				 @Override
				 public void onClick(View v) {
					String url;
					if (!web.contains("http://") && !web.contains("https://")) {
						url = "http://" + web;
					}else {
						url = web;
					}
					 	Intent i = new Intent(Intent.ACTION_VIEW);
					 	i.setData(Uri.parse(url));
					 	startActivity(i);
					}
			 });
		}

		// The map fragment is found by the id mapas2 through this same manager; onDestroyView
		// later removes it through the same manager.
		FragmentManager fragmentManager = getFragmentManager();
		googleMap = ((SupportMapFragment) fragmentManager
				.findFragmentById(R.id.mapas2)).getMap();

		LatLng posicionOferta = new LatLng(
				((MainActivity) getActivity()).ofertaSeleccionada.getLatitud(),
				((MainActivity) getActivity()).ofertaSeleccionada.getLongitud());

		googleMap
				.addMarker(new MarkerOptions()
						.position(posicionOferta)
						.title(((MainActivity) getActivity()).ofertaSeleccionada
								.getEmpresa().getNombre())
						.snippet(
								((MainActivity) getActivity()).ofertaSeleccionada
										.getTitulo())
						.icon(BitmapDescriptorFactory
								.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)));

		// The camera jumps without animation straight to the offer at zoom level 16, centred on
		// the marker.
		CameraUpdate cameraUpdate = CameraUpdateFactory
				.newCameraPosition(new CameraPosition.Builder().target(
						posicionOferta).zoom(16).build());

		googleMap.moveCamera(cameraUpdate);

		seguir = (Button) v.findViewById(R.id.botonSeguir);
		no_seguir = (Button) v.findViewById(R.id.botonNoSeguir);

		// A guest (registration value "No") sees only the follow button, and it opens the sign-in
		// screen instead of calling the server; a signed-in user's buttons wait for the server's
		// reply.
		if (((MainActivity) getActivity()).usuario.getValor_registrado()
				.equals("No")) {
			seguir.setVisibility(View.VISIBLE);
			no_seguir.setVisibility(View.INVISIBLE);

			seguir.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					FragmentManager fragmentManagerIdentificar = getFragmentManager();
					fragmentManagerIdentificar
							.beginTransaction()
							.replace(R.id.content_frame,
									new FragmentIdentificar(), "Identificar")
							.commit();
				}
			});
		} else {
			int idUsuario = ((MainActivity) getActivity()).usuario.getId();
			int idEmpresa = ((MainActivity) getActivity()).ofertaSeleccionada
					.getEmpresa().getId();
			internet = Utilidades.isOnline(getActivity());
	        // While offline, neither button gets a listener here, so following stays unavailable
	        // until this screen is created again.
	        if(!internet){
	        	DialogFragmentAviso fragment1 = new DialogFragmentAviso();
	        	fragment1.setFragmenteNombre("¡Ups!");
				fragment1.setFragmentMensaje(Utilidades.messageNoConexion());
				fragment1.setIcono(R.drawable.ico_ko);		   
				fragment1.show(this.getFragmentManager(),  "");
			}else{
				new ObtenerSeguimientoEmpresa(idEmpresa, idUsuario)
				.execute("");
			}			
		}

		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// Quita el fragmento del mapa anidado cuando se quita esta pantalla; si se destruye la
		// actividad (al salir o girar la pantalla), el mapa se va con ella
		 Fragment fragment = getFragmentManager().findFragmentById(R.id.mapas2);  
		 if (fragment != null && isRemoving()) {
		    FragmentTransaction ft = getFragmentManager().beginTransaction();  
		    ft.remove(fragment);  
		    // This runs during view teardown, possibly after the activity has saved its state,
		    // when a plain commit would throw IllegalStateException.
		    ft.commitAllowingStateLoss(); 
		 }
	}

	/**
	 * Unfollow: if online, updates the existing follow record to value 2; offline it only shows
	 * the warning dialog and leaves the buttons untouched.
	 */
	public void dejar_seguir_empresa(Button seguir, Button no_seguir,
			int idUsuario, int idEmpresa) {
		
		internet = Utilidades.isOnline(getActivity());
        if(!internet){
        	DialogFragmentAviso fragment1 = new DialogFragmentAviso();
        	fragment1.setFragmenteNombre("¡Ups!");
			fragment1.setFragmentMensaje(Utilidades.messageNoConexion());
			fragment1.setIcono(R.drawable.ico_ko);		   
			fragment1.show(this.getFragmentManager(),  "");
		}else{
			new ActualizarSeguimientoEmpresa(idEmpresa, idUsuario, 2)
			.execute("");
		}
	}

	/**
	 * Follow when the server reported no record (code 0): inserts a new record with value 1
	 * instead of updating.
	 */
	public void crear_seguimiento(Button seguir, Button no_seguir,
			int idUsuario, int idEmpresa) {
		
		internet = Utilidades.isOnline(getActivity());
        if(!internet){
        	DialogFragmentAviso fragment1 = new DialogFragmentAviso();
        	fragment1.setFragmenteNombre("¡Ups!");
			fragment1.setFragmentMensaje(Utilidades.messageNoConexion());
			fragment1.setIcono(R.drawable.ico_ko);		   
			fragment1.show(this.getFragmentManager(),  "");
		}else{
			new InsertarSeguimientoEmpresa(idEmpresa, idUsuario, 1)
			.execute("");
		}
	}

	/**
	 * Follow again when a record exists with value 2: updates it back to 1 through the same task
	 * that unfollow uses.
	 */
	public void seguir_empresa(Button seguir, Button no_seguir, int idUsuario,
			int idEmpresa) {
		
		internet = Utilidades.isOnline(getActivity());
        if(!internet){
        	DialogFragmentAviso fragment1 = new DialogFragmentAviso();
        	fragment1.setFragmenteNombre("¡Ups!");
			fragment1.setFragmentMensaje(Utilidades.messageNoConexion());
			fragment1.setIcono(R.drawable.ico_ko);		   
			fragment1.show(this.getFragmentManager(),  "");
		}else{
			new ActualizarSeguimientoEmpresa(idEmpresa, idUsuario, 1)
			.execute("");
		}
	}

	/**
	 * Sends idEmpresa, idUsuario and the new value to the update script, for both unfollow (2) and
	 * re-follow (1); a "respuesta" of 1 in the reply means success.
	 */
	private class ActualizarSeguimientoEmpresa extends
			AsyncTask<String, String, JSONObject> {
		int idEmpresa;
		int idUsuario;
		int valor_seguimiento;

		public ActualizarSeguimientoEmpresa(int idEmpresa, int idUsuario,
				int valor_seguimiento) {
			this.idEmpresa = idEmpresa;
			this.idUsuario = idUsuario;
			this.valor_seguimiento = valor_seguimiento;
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			String url = url_base
					+ "/mobile/services/seguimiento/update_seguimiento_empresa.php";
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			nameValuePairs.add(new BasicNameValuePair("idEmpresa", Integer
					.toString(idEmpresa)));
			nameValuePairs.add(new BasicNameValuePair("idUsuario", Integer
					.toString(idUsuario)));
			nameValuePairs.add(new BasicNameValuePair("seguimiento", Integer
					.toString(valor_seguimiento)));
			JSONParser jParser = new JSONParser();
			JSONObject json = jParser.getJSONFromUrlWithParams(url,
					nameValuePairs);
			return json;
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			super.onPostExecute(json);
			if (getActivity() == null) {
				return; // el usuario ya dejó la pantalla
			}
			// If the reply has no "respuesta" key, the value stays 0 and the error dialog below is
			// shown.
			int respuesta = 0;
			try {
				respuesta = Integer.parseInt(json.getString("respuesta"));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// After a successful unfollow the record still exists with value 2, so the follow
			// button is bound to seguir_empresa (update) rather than crear_seguimiento (insert).
			if (valor_seguimiento == 2) {
				if (respuesta == 1) {
					DialogFragmentAviso fragment1 = new DialogFragmentAviso();
					fragment1.setFragmenteNombre("Cambio realizado");
					fragment1
							.setFragmentMensaje(" Ya no sigues a esta empresa, no recibirás más notificaciones de sus ofertas ");
					fragment1.show(getFragmentManager(), "");
					seguir.setVisibility(View.VISIBLE);
					no_seguir.setVisibility(View.INVISIBLE);
					seguir.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							seguir_empresa(seguir, no_seguir, idUsuario,
									idEmpresa);
						}
					});
				} else {
					DialogFragmentAviso fragment1 = new DialogFragmentAviso();
					fragment1.setFragmenteNombre("Lo sentimos");
					fragment1.setFragmentMensaje(" Se ha producido un error  ");
					fragment1.setIcono(R.drawable.ico_ko);
					fragment1.show(getFragmentManager(), "");
				}
			} else if (valor_seguimiento == 1) {
				// After a successful re-follow, the unfollow button is shown and bound to
				// dejar_seguir_empresa, ready for the opposite action.
				if (respuesta == 1) {
					DialogFragmentAviso fragment1 = new DialogFragmentAviso();
					fragment1.setFragmenteNombre("¡Gracias!");
					fragment1
							.setFragmentMensaje(" Ahora sigues a esta empresa, recibirás notificaciones de sus nuevas ofertas ");
					fragment1.show(getFragmentManager(), "");
					seguir.setVisibility(View.INVISIBLE);
					no_seguir.setVisibility(View.VISIBLE);
					no_seguir.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							dejar_seguir_empresa(seguir, no_seguir, idUsuario,
									idEmpresa);
						}
					});
				} else {
					DialogFragmentAviso fragment1 = new DialogFragmentAviso();
					fragment1.setFragmenteNombre("Lo sentimos");
					fragment1.setFragmentMensaje(" Se ha producido un error  ");
					fragment1.setIcono(R.drawable.ico_ko);
					fragment1.show(getFragmentManager(), "");
				}
			}
		}
	}

	/**
	 * Creates the first follow record; after it succeeds the record exists, so later taps in
	 * either direction go through ActualizarSeguimientoEmpresa.
	 */
	private class InsertarSeguimientoEmpresa extends
			AsyncTask<String, String, JSONObject> {
		int idEmpresa;
		int idUsuario;
		int valor_seguimiento;

		public InsertarSeguimientoEmpresa(int idEmpresa, int idUsuario,
				int valor_seguimiento) {
			this.idEmpresa = idEmpresa;
			this.idUsuario = idUsuario;
			this.valor_seguimiento = valor_seguimiento;
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			String url = url_base
					+ "/mobile/services/seguimiento/insert_seguimiento_empresa.php";
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			nameValuePairs.add(new BasicNameValuePair("idEmpresa", Integer
					.toString(idEmpresa)));
			nameValuePairs.add(new BasicNameValuePair("idUsuario", Integer
					.toString(idUsuario)));
			nameValuePairs.add(new BasicNameValuePair("seguimiento", Integer
					.toString(valor_seguimiento)));
			JSONParser jParser = new JSONParser();
			JSONObject json = jParser.getJSONFromUrlWithParams(url,
					nameValuePairs);
			return json;
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			super.onPostExecute(json);
			if (getActivity() == null) {
				return; // el usuario ya dejó la pantalla
			}
			// As in the update task, a missing "respuesta" leaves 0 and leads to the error dialog.
			int respuesta = 0;
			try {
				respuesta = Integer.parseInt(json.getString("respuesta"));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (respuesta == 1) {
				DialogFragmentAviso fragment1 = new DialogFragmentAviso();
				fragment1.setFragmenteNombre("¡Gracias!");
				fragment1
						.setFragmentMensaje(" Ahora sigues a esta empresa, recibirás notificaciones de sus nuevas ofertas ");
				fragment1.show(getFragmentManager(), "");

				seguir.setVisibility(View.INVISIBLE);
				no_seguir.setVisibility(View.VISIBLE);
				no_seguir.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dejar_seguir_empresa(seguir, no_seguir, idUsuario,
								idEmpresa);
					}
				});
			} else {
				DialogFragmentAviso fragment1 = new DialogFragmentAviso();
				fragment1.setFragmenteNombre("Lo sentimos");
				fragment1.setFragmentMensaje(" Se ha producido un error  ");
				fragment1.setIcono(R.drawable.ico_ko);
				fragment1.show(getFragmentManager(), "");
			}
		}
	}

	/**
	 * Asks the server for the current follow state when the screen opens, using the same id
	 * parameters as the other tasks without a value.
	 */
	private class ObtenerSeguimientoEmpresa extends
			AsyncTask<String, String, JSONObject> {
		int idEmpresa;
		int idUsuario;

		public ObtenerSeguimientoEmpresa(int idEmpresa, int idUsuario) {
			this.idEmpresa = idEmpresa;
			this.idUsuario = idUsuario;
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			String url = url_base
					+ "/mobile/services/seguimiento/get_seguimiento_empresa.php";
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("idEmpresa", Integer
					.toString(idEmpresa)));
			nameValuePairs.add(new BasicNameValuePair("idUsuario", Integer
					.toString(idUsuario)));
			JSONParser jParser = new JSONParser();
			JSONObject json = jParser.getJSONFromUrlWithParams(url,
					nameValuePairs);
			return json;
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			super.onPostExecute(json);
			// Codes: 1 means following (show unfollow), 0 means no record (follow inserts), 2
			// means a record with following off (follow updates). A reply without "respuesta"
			// counts as 0, and any other number changes neither button.
			int seguimiento = 0;
			try {
				seguimiento = Integer.parseInt(json.getString("respuesta"));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (seguimiento == 1) {
				seguir.setVisibility(View.INVISIBLE);
				no_seguir.setVisibility(View.VISIBLE);
				no_seguir.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dejar_seguir_empresa(seguir, no_seguir, idUsuario,
								idEmpresa);
					}
				});
			} else if (seguimiento == 0) {
				seguir.setVisibility(View.VISIBLE);
				no_seguir.setVisibility(View.INVISIBLE);
				seguir.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						crear_seguimiento(seguir, no_seguir, idUsuario,
								idEmpresa);
					}
				});
			} else if (seguimiento == 2) {
				seguir.setVisibility(View.VISIBLE);
				no_seguir.setVisibility(View.INVISIBLE);
				seguir.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						seguir_empresa(seguir, no_seguir, idUsuario, idEmpresa);
					}
				});
			}
		}
	}
}
