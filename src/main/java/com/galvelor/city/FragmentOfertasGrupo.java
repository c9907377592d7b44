/*
 * Shows a grid of offers that belong to one group, downloaded as JSON from a remote service.
 * onCreateView first checks connectivity; when offline it only shows a warning dialog, and when
 * online it shows the host activity's progress dialog and starts ObtenerOfertasAgrupadas. That
 * task fetches the JSON off the UI thread, then on the UI thread parses it into DetalleOferta
 * objects, fills the grid, sets the group title, dismisses the dialog and toggles the empty-state
 * views. Tapping an offer copies its fields into a Bundle and replaces the content frame with
 * FragmentDetalleOferta. The code casts its activity to MainActivity and shares
 * ringProgressDialog, cacheImagenes and ofertaSeleccionada with it.
 */
package com.galvelor.city;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvelor.R;
import com.galvelor.adapters.RejillaAdapterAgrupadas;
import com.galvelor.jsonparser.JsonOfertas;
import com.galvelor.models.DetalleOferta;
import com.galvelor.models.Empresa;
import com.galvelor.utilidades.Utilidades;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentOfertasGrupo extends Fragment {
	/**
	 * Filled by the task's onPostExecute and passed to the grid adapter as is; onCreateView
	 * creates a new list, so a recreated view starts empty.
	 */
	public ArrayList<DetalleOferta> ofertasDisponiblesAgrupadas;
	public GridView rejilla;
	/**
	 * Set in onCreateView, then extended in doInBackground with an optional query parameter.
	 */
	public String url;
	public String url_base;
	boolean internet;
	/**
	 * Approximate screen diagonal in inches, passed to the adapter.
	 */
	public Double pulgadas;
	public TextView sin_ofertas;
	public ImageView image_sinofertas;
	public TextView nombre_grupo;
	/**
	 * Fragment arguments, read from the background thread in doInBackground; only assigned on the
	 * online path.
	 */
	public Bundle bundle;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		url_base=Utilidades.getUrlBase();
		View v = inflater.inflate(R.layout.fragment_principal_layout_agrupadas, container, false);
		
		rejilla = (GridView) v.findViewById(R.id.lista_rejilla_principal);
		internet = Utilidades.isOnline(getActivity());
		pulgadas=getDiagonalInch(getActivity());
		getActivity().setTitle("Ofertas agrupadas");
		ofertasDisponiblesAgrupadas = new ArrayList<DetalleOferta>();
		// On this path the empty-state and title views are never looked up and no task starts, so
		// nothing later touches those null fields.
		if (!internet){
			
			DialogFragmentAviso fragment1 = new DialogFragmentAviso();
			fragment1.setFragmenteNombre("¡Ups!");
			fragment1.setFragmentMensaje(Utilidades.messageNoConexion());
			fragment1.setIcono(R.drawable.ico_ko);
			fragment1.show(getFragmentManager(), "");
		}else{
			sin_ofertas = (TextView) v.findViewById(R.id.tv_no_ofertas);
			sin_ofertas.setVisibility(View.INVISIBLE);
			image_sinofertas=(ImageView) v.findViewById(R.id.image_mensaje);
			image_sinofertas.setVisibility(View.INVISIBLE);
			nombre_grupo=(TextView) v.findViewById(R.id.titulo_agrudadas);
						
			bundle=getArguments();
			
			((MainActivity) getActivity()).ringProgressDialog = ProgressDialog.show( getActivity(), "Galvelor", "Buscando ofertas...", false );
	        ((MainActivity) getActivity()).ringProgressDialog.setContentView( R.layout.cargando_dialog );
	        ((MainActivity) getActivity()).ringProgressDialog.show();
			
			// Rebuilt on every onCreateView, so a query parameter appended by an earlier task is
			// not carried over.
			url = url_base+ "/mobile/services/ofertas/get-ofertas-agrupadas.php";
			 
			// The string parameter is ignored by doInBackground; the grid and activity are
			// captured for onPostExecute.
			new ObtenerOfertasAgrupadas(getActivity(),rejilla).execute("");
		}
		return v;
		
		
	}
	
	/**
	 * Uses Pythagoras on the pixel size divided by densityDpi, which is a density bucket rather
	 * than the exact physical dpi, so the result is an estimate. Example: 1080x1920 at 480 gives
	 * sqrt(1166400 + 3686400) ≈ 2202.9 pixels, / 480 ≈ 4.59 inches.
	 */
	public Double getDiagonalInch(Activity activity) { 
		DisplayMetrics dm = new DisplayMetrics(); 
		WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE); 
		wm.getDefaultDisplay().getMetrics(dm); 

		Double x = (double) dm.widthPixels; 
		x = Math.pow(x, 2); 

		Double y = (double) dm.heightPixels; 
		y = Math.pow(y, 2); 

		return Math.sqrt(x + y)/dm.densityDpi; 
	}
	
	/**
	 * doInBackground runs on a worker thread and only builds the URL and downloads; all view work
	 * happens in onPostExecute on the UI thread.
	 */
	private class ObtenerOfertasAgrupadas extends AsyncTask<String, String, String>{

		GridView mGridView;
		Activity mContex;
		
		public ObtenerOfertasAgrupadas(Activity contex, GridView gview) {
			mGridView = gview;
			mContex=contex;
		}


		@Override
		protected String doInBackground(String... params) {
			JsonOfertas jParser = new JsonOfertas();
			
			if (bundle!=null){
				
				// getInt returns 0 when the key is absent, so the parameter is only added for a
				// positive id, for example id 7 gives
				// "get-ofertas-agrupadas.php?idOfertaPrincipal=7".
				if (bundle.getInt("idOfertaPrincipal")>0){url+="?idOfertaPrincipal="+bundle.getInt("idOfertaPrincipal");}
				
			}
			
			String ofertas = jParser.getJSONFromUrl(url);
		
			return ofertas;
		}

		@Override
		protected void onPostExecute(String result) {

			super.onPostExecute(result);
			if (getActivity() == null) {
				return; // el usuario ya dejó la pantalla
			}
			// Stays as the default unless some offer carries a non-empty tituloGrupo.
			String titulo="Ofertas agrupadas";
			try {
				
				// Any JSONException, including a missing field on a single offer, ends the loop.
				// Offers added before the failing one stay in the list and the rest are dropped,
				// and the title keeps whatever value it had reached. A null result, when the
				// request fails, throws NullPointerException and leaves the list empty.
				JSONArray ofertas = new JSONArray(result);
				
				for(int i=0; i < ofertas.length() ; i++){
					
					
					JSONObject c = ofertas.getJSONObject(i);
					DetalleOferta d = new DetalleOferta();
					d.setCaducidad(c.getString("caducidad"));
					d.setCondiciones(c.getString("condiciones"));
					d.setDescripcion(c.getString("descripcion"));
					d.setDescuento(c.getInt("descuento"));
					d.setDistancia(c.getDouble("distancia"));
					d.setId(c.getInt("id"));
					d.setImagen(c.getString("imagen"));
					d.setPrecioahora(c.getString("precioahoraformat"));
					d.setPrecioantes(c.getString("precioantesformat"));
					d.setTitulo(c.getString("titulo"));
					d.setUnidades(c.getInt("unidades"));
					d.setLatitud(c.getDouble("lat"));
					d.setLongitud(c.getDouble("lng"));
					d.setTipo(c.getInt("tipo"));
					d.setNumOFertasGrupo(c.getInt("numOfertasGrupo"));
					JSONObject empresa = c.getJSONObject("empresa");
					Empresa e = new Empresa();
					e.setNombre(empresa.getString("nombre"));
					e.setEmail(empresa.getString("email"));
					e.setTelefono(empresa.getString("telefono"));
					e.setDir_web(empresa.getString("web"));
					e.setDirecion(empresa.getString("direccion"));
					e.setId(empresa.getInt("id"));
					d.setEmpresa(e);
					// Each offer with a non-empty group title overwrites the previous one, so the
					// last such offer decides the heading.
					if (!c.getString("tituloGrupo").equals("")){ titulo=c.getString("tituloGrupo");}
					ofertasDisponiblesAgrupadas.add(d);
				}
			} catch (JSONException | NullPointerException e) {

				e.printStackTrace();
			}
			
			// Runs even after a parse failure, showing whatever title was reached.
			nombre_grupo.setText(titulo);
				
			// The adapter receives the list object itself and the activity's shared image cache,
			// plus the diagonal so it can size cells.
			mGridView.setAdapter(new RejillaAdapterAgrupadas(mContex, ofertasDisponiblesAgrupadas, ((MainActivity) getActivity()).cacheImagenes, pulgadas));
			
			mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				
				@Override
				public void onItemClick( AdapterView<?> parent, View view, int position, long id ){
					
					
					// Connectivity is rechecked on every tap, since the detail screen may need the
					// network even though the grid is already loaded.
					internet = Utilidades.isOnline(getActivity());
					
					if (!internet){
						
						DialogFragmentAviso fragment1 = new DialogFragmentAviso();
						fragment1.setFragmenteNombre("¡Ups!");
						fragment1.setFragmentMensaje(Utilidades.messageNoConexion());
						fragment1.setIcono(R.drawable.ico_ko);
						fragment1.show(getFragmentManager(), "");
					}else{
					
						Fragment fragment = new FragmentDetalleOferta();
						// This local Bundle shadows the fragment's arguments field; only the new
						// one is given to the detail fragment.
						Bundle bundle = new Bundle();
						
						bundle.putString("caducidad", ((DetalleOferta) parent.getItemAtPosition(position)).getCaducidad());
						bundle.putString("condiciones", ((DetalleOferta) parent.getItemAtPosition(position)).getCondiciones());
						bundle.putString("descripcion", ((DetalleOferta) parent.getItemAtPosition(position)).getDescripcion());
						bundle.putInt("descuento", ((DetalleOferta) parent.getItemAtPosition(position)).getDescuento());
						bundle.putInt("id", ((DetalleOferta) parent.getItemAtPosition(position)).getId());
						bundle.putString("imagen", ((DetalleOferta) parent.getItemAtPosition(position)).getImagen());
						bundle.putString("precioahora", ((DetalleOferta) parent.getItemAtPosition(position)).getPrecioahora());
						bundle.putString("precioantes", ((DetalleOferta) parent.getItemAtPosition(position)).getPrecioantes());
						bundle.putString("titulo", ((DetalleOferta) parent.getItemAtPosition(position)).getTitulo());
						bundle.putInt("unidades", ((DetalleOferta) parent.getItemAtPosition(position)).getUnidades());
			
						bundle.putString("nombreEmpresa", ((DetalleOferta) parent.getItemAtPosition(position)).getEmpresa().getNombre());
						bundle.putString("emailEmpresa", ((DetalleOferta) parent.getItemAtPosition(position)).getEmpresa().getEmail());
						bundle.putString("telefonoEmpresa", ((DetalleOferta) parent.getItemAtPosition(position)).getEmpresa().getTelefono());
						bundle.putString("webEmpresa", ((DetalleOferta) parent.getItemAtPosition(position)).getEmpresa().getDir_web());
						bundle.putString("direccionEmpresa", ((DetalleOferta) parent.getItemAtPosition(position)).getEmpresa().getDirecion());
			
						
						bundle.putDouble("latitud", ((DetalleOferta) parent.getItemAtPosition(position)).getLatitud());
						bundle.putDouble("longitud", ((DetalleOferta) parent.getItemAtPosition(position)).getLongitud());
						// The activity also keeps the whole selected object, beyond the individual
						// fields copied into the arguments.
						bundle.putInt("tipo", ((DetalleOferta) parent.getItemAtPosition(position)).getTipo());
						
						
					  	((MainActivity) getActivity()).ofertaSeleccionada = (DetalleOferta) parent.getItemAtPosition(position);
			               				
						
						fragment.setArguments(bundle);
						FragmentTransaction ft = getFragmentManager().beginTransaction();
		                // Replaces whatever is in content_frame, including this fragment, under
		                // the tag "Rejilla".
		                ft.replace(R.id.content_frame, fragment, "Rejilla");
		                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		                ft.commit();
					}
					
				}
			});
	
						((MainActivity) getActivity()).ringProgressDialog.dismiss();
		// The empty-state message and image appear whenever no offer was added, which also covers
		// a null result or a JSON error on the first offer.
		if (ofertasDisponiblesAgrupadas.size()>0){
			
			sin_ofertas.setVisibility(View.INVISIBLE);
			image_sinofertas.setVisibility(View.INVISIBLE);
		}else{
			
			sin_ofertas.setVisibility(View.VISIBLE);
			image_sinofertas.setVisibility(View.VISIBLE);
			
		}
			
			
			}
			
		}
	
	
	
}
