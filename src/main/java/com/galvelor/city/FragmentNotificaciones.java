/*
 * Lists the user's notifications and opens a detail screen for a tapped one, marking it read on
 * the server if it was unread. onCreateView checks connectivity, shows MainActivity's loading
 * dialog, and stores "0" as the notification count. It then reloads the side menu for the user's
 * registration state and starts ObtenerNotificaciones. That task fetches JSON, fills
 * notificacionesDisponibles and installs a click listener. A tap on an unread row sets
 * url_update_noti and then starts ActualizarNotificacion, which reads that shared field when it
 * runs.
 */
package com.galvelor.city;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galvelor.R;
import com.galvelor.adapters.LateralMenuAdapter;
import com.galvelor.adapters.NotificacionesAdapter;
import com.galvelor.jsonparser.JsonOfertas;
import com.galvelor.models.Notificacion;
import com.galvelor.utilidades.Utilidades;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentNotificaciones extends Fragment {
	
	public ListView listaNotificaciones;
	public TextView sin_notificaciones;
	public ImageView image_sinnotificaciones;
	public String url_base;
	public ArrayList<Notificacion> notificacionesDisponibles;
	/**
	 * Set by the click listener just before ActualizarNotificacion starts; the task reads this
	 * field instead of taking the URL as a parameter.
	 */
	public String url_update_noti;
	/**
	 * Id of the last tapped notification, used to build url_update_noti.
	 */
	public int id_notificacion;
	boolean internet;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

		getActivity().setTitle("Notificaciones");

		notificacionesDisponibles = new ArrayList<Notificacion>();
		View view = inflater.inflate(R.layout.fragment_notificaciones, container,false);
		
        url_base = Utilidades.getUrlBase();
        internet = Utilidades.isOnline(getActivity());

        // Offline: only a warning dialog is shown, the view fields stay unbound and no fetch
        // starts.
        if (!internet){
        	
            DialogFragmentAviso fragment1 = new DialogFragmentAviso();
            fragment1.setFragmenteNombre("¡Ups!");
            fragment1.setFragmentMensaje(Utilidades.messageNoConexion());
            fragment1.setIcono(R.drawable.ico_ko);
            fragment1.show(getFragmentManager(), "");
        	
        } else {
			
			this.listaNotificaciones = (ListView) view.findViewById(R.id.lv_notificaciones);
			this.sin_notificaciones = (TextView) view.findViewById(R.id.tv_no_notificaciones);
			this.sin_notificaciones.setVisibility(View.INVISIBLE);
			this.image_sinnotificaciones = (ImageView) view.findViewById(R.id.image_mensaje);
			this.image_sinnotificaciones.setVisibility(View.INVISIBLE);
	
			((MainActivity) getActivity()).ringProgressDialog = ProgressDialog
					.show(getActivity(), "Galvelor", "Cargando...", false);
			((MainActivity) getActivity()).ringProgressDialog
					.setContentView(R.layout.cargando_dialog);
			((MainActivity) getActivity()).ringProgressDialog.show();
	
	        ((MainActivity) getActivity()).storeNumberNotis(getActivity().getApplicationContext(),"0");
	        
	        // The side menu is rebuilt with the registered titles only when the registration value
	        // is exactly "Si"; any other value, including a different case, gives the unregistered
	        // titles.
	        if (((MainActivity) getActivity()).usuario.getValor_registrado().equals("Si")) {
	        	
				((MainActivity) getActivity()).mDrawerList.setAdapter(new LateralMenuAdapter(((MainActivity) getActivity()).getApplicationContext(), ((MainActivity) getActivity()).titlesRegister));
				
			} else {
				
	        	((MainActivity) getActivity()).mDrawerList.setAdapter(new LateralMenuAdapter(((MainActivity) getActivity()).getApplicationContext(), ((MainActivity) getActivity()).titlesUnRegister));
					
			}
	        
	        ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	        ((MainActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);		
	
			// Starts the fetch; doInBackground ignores the empty string parameter.
			new ObtenerNotificaciones(getActivity(), listaNotificaciones).execute("");
        }
		return view;
	}

	/**
	 * Fetches the notification list on a worker thread and renders it on the UI thread.
	 */
	private class ObtenerNotificaciones extends AsyncTask<String, String, String> {
		ListView mListView;
		Activity mContex;
		
		public ObtenerNotificaciones(Activity contex, ListView lview) {
			this.mListView = lview;
			this.mContex = contex;
		}

		@Override
		protected String doInBackground(String... params) {

			JsonOfertas jParser = new JsonOfertas();
			
			// The registration id and user id are read from MainActivity on the worker thread and
			// sent as the token and idusuario query parameters.
			String reg_id = ((MainActivity) mContex).getRegistrationId(mContex.getApplicationContext());
			int id_usuario = ((MainActivity) mContex).usuario.getId();
			
			String notificaciones = jParser.getJSONFromUrl(url_base+"/mobile/services/notificaciones/get_notificaciones.php?idusuario="+id_usuario+"&token="+reg_id);

			return notificaciones;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (getActivity() == null) {
				return; // el usuario ya dejó la pantalla
			}

			try {
				// A non-array or null response is caught below, which leaves the list empty, or
				// holding only the entries parsed before the failure.
				JSONArray notificaciones = new JSONArray(result);

				for (int i = 0; i < notificaciones.length(); i++) {

					JSONObject c = notificaciones.getJSONObject(i);

					Notificacion noti = new Notificacion();
					noti.setId(c.getInt("id"));
					noti.setTitulo(c.getString("titulo"));
					noti.setTexto1(c.getString("texto1"));	
					noti.setTexto2(c.getString("texto2"));	
					noti.setImagen(c.getString("imagen"));	
					noti.setFuncion_boton(c.getInt("funcion_boton"));	
					noti.setEstado(c.getInt("estado"));	
					noti.setDestino(c.getString("destino"));	
					noti.setReferencia(c.getInt("referencia"));	
					noti.setTextoboton(c.getString("textoboton"));	

					notificacionesDisponibles.add(noti);
				}

			} catch (JSONException | NullPointerException e) {
				e.printStackTrace();
			}

			mListView.setAdapter(new NotificacionesAdapter(this.mContex,
					notificacionesDisponibles));

			// The listener is installed every time; unlike the coupon screen, this screen has no
			// version check.
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					
					// Connectivity is checked again at tap time, since it may have changed since
					// loading.
					internet = Utilidades.isOnline(getActivity());
		            if (!internet){
		            	
		                DialogFragmentAviso fragment1 = new DialogFragmentAviso();
		                fragment1.setFragmenteNombre("¡Ups!");
		                fragment1.setFragmentMensaje(Utilidades.messageNoConexion());
		                fragment1.setIcono(R.drawable.ico_ko);
		                fragment1.show(getFragmentManager(), "");  
		            	
		            } else {
						Bundle bundle = new Bundle();
						
						// Kept in the field so that the update URL built below can use it.
						id_notificacion = ((Notificacion) arg0
								.getItemAtPosition(arg2)).getId();
						
						// Read before the row is changed, so the check below sees the state the
						// server sent.
						int estado_noti= ((Notificacion) arg0
								.getItemAtPosition(arg2)).getEstado();
						
						bundle.putInt("IdNoti", ((Notificacion) arg0
								.getItemAtPosition(arg2)).getId());
	
						bundle.putString("TituloNoti", ((Notificacion) arg0
								.getItemAtPosition(arg2)).getTitulo());
						
						bundle.putString("Texto1Noti", ((Notificacion) arg0
								.getItemAtPosition(arg2)).getTexto1());
						
						bundle.putString("Texto2Noti", ((Notificacion) arg0
								.getItemAtPosition(arg2)).getTexto2());
						
						bundle.putString("ImagenNoti", ((Notificacion) arg0
								.getItemAtPosition(arg2)).getImagen());
						
						bundle.putInt("BotonNoti", ((Notificacion) arg0
								.getItemAtPosition(arg2)).getFuncion_boton());
						
						// Unread notification: mark it as read locally and on the server
						if (estado_noti == 0){
							
							((Notificacion) arg0.getItemAtPosition(arg2)).setEstado(1);
							
							// Example: tapping notification 42 builds
							// update_notificacion.php?idnotificacion=42&estado=1 under url_base.
							url_update_noti = url_base+"/mobile/services/notificaciones/update_notificacion.php?idnotificacion="+id_notificacion+"&estado=1";
							
							// The detail screen opens without waiting for this request to finish.
							new ActualizarNotificacion(getActivity()).execute("");
						}

						// Read after the local update, so a row that was unread reaches the detail
						// screen with state 1.
						bundle.putInt("EstadoNoti", ((Notificacion) arg0
								.getItemAtPosition(arg2)).getEstado());
						
						bundle.putString("DestinoNoti", ((Notificacion) arg0
								.getItemAtPosition(arg2)).getDestino());
						
						bundle.putInt("RefNoti", ((Notificacion) arg0
								.getItemAtPosition(arg2)).getReferencia());
						
						bundle.putString("TextoBotonNoti", ((Notificacion) arg0
								.getItemAtPosition(arg2)).getTextoboton());
	
						Fragment fragment = new FragmentDetalleNotificacion();
						fragment.setArguments(bundle);
	
						FragmentTransaction ft = getFragmentManager().beginTransaction();
						// Replaces the current screen in content_frame under the "Notificacion"
						// tag.
						ft.replace(R.id.content_frame, fragment, "Notificacion");
						ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
						ft.commit();
		            }
				}
			});

			((MainActivity) getActivity()).ringProgressDialog.dismiss();
			
            // The empty-state text and image show only when no notification was parsed.
            if (notificacionesDisponibles.size()>0){
            	sin_notificaciones.setVisibility(View.INVISIBLE);
            	image_sinnotificaciones.setVisibility(View.INVISIBLE);
            } else {
            	sin_notificaciones.setVisibility(View.VISIBLE);
            	image_sinnotificaciones.setVisibility(View.VISIBLE);
            }
		}
	}
	
	/**
	 * Sends the mark-as-read request to whatever url_update_noti holds when doInBackground runs.
	 */
	private class ActualizarNotificacion extends AsyncTask<String, String, String> {
		Activity mContex;
		
		public ActualizarNotificacion(Activity contex) {
			this.mContex = contex;
		}

		@Override
		protected String doInBackground(String... params) {

			JsonOfertas jParser = new JsonOfertas();
			String ofertas = jParser.getJSONFromUrl(url_update_noti);
			return ofertas;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			try {
				// The reply is parsed only to check that it is an object with a "respuesta" field.
				// The value is discarded, and any failure is only logged, so neither the list nor
				// the detail screen is affected.
				JSONObject c = new JSONObject(result);

				c.getString("respuesta");

			} catch (JSONException | NullPointerException e) {
				e.printStackTrace();
			}
		}
	}
}
