/*
 * Lets the user pick a province from a spinner and at most one of eight offer categories, then
 * stores both on MainActivity and swaps in FragmentPrincipal. onCreateView checks connectivity
 * first; offline it only shows a warning dialog and wires no controls. Online, it reuses
 * MainActivity's province list, or, when that list is empty, starts ObtenerProvinciasActivas to
 * download into that same list object, so later visits skip the download. The chosen category
 * lives in categoria as a code string, with "" meaning none. Each icon listener calls
 * desmarcar_categorias before highlighting its own icon, so no more than one icon stays
 * highlighted.
 */
package com.galvelor.city;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galvelor.R;
import com.galvelor.jsonparser.JsonOfertas;
import com.galvelor.utilidades.Utilidades;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentOfertasProvincia extends Fragment {

	Spinner provincias;
	/**
	 * Once online, this points to MainActivity's list_provincias rather than to this initial empty
	 * list, and the download task fills it in place.
	 */
	public List<String> lista_provincias = new ArrayList<String>();
	/**
	 * categoria holds the selected category code: "1" comer, "2" belleza, "3" deportes, "4" ocio,
	 * "5" servicios, "6" compras, "7" viajes, "8" formacion; "" means no category filter.
	 */
	public String url_base,categoria="";
	boolean internet;
	
	ImageView comer,belleza,deportes,formacion,ocio,servicios,compras,viajes;
	TextView text_comer,text_belleza,text_deportes,text_formacion,text_ocio,text_servicios,text_compras,text_viajes;
	
	public FragmentOfertasProvincia() {
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		
		getActivity().setTitle("Filtrar");
		
		url_base = Utilidades.getUrlBase();

        View v = inflater.inflate(R.layout.fragment_ofertas_provincia, container, false);
        
        provincias = (Spinner) v.findViewById(R.id.provincias);
        
        // Connectivity is checked once, when the view is built; without a connection the method
        // returns the bare layout with no adapter and no click listeners set.
        internet = Utilidades.isOnline(getActivity());
		if (!internet) {
			DialogFragmentAviso myDialog = new DialogFragmentAviso();
			myDialog.setFragmenteNombre("¡Ups!");
			myDialog.setFragmentMensaje(Utilidades.messageNoConexion());
			myDialog.setIcono(R.drawable.ico_ko);
			myDialog.show(getFragmentManager(), "");
		}else{
			
			// The activity's list is taken by reference, so whatever ObtenerProvinciasActivas adds
			// stays available on MainActivity for the next time this fragment is shown.
			lista_provincias = ((MainActivity) getActivity()).list_provincias;
	        // An empty list means no earlier download filled it, so one is started; the spinner
	        // has no adapter until onPostExecute sets one.
	        if (lista_provincias.size()==0) {
	        	new ObtenerProvinciasActivas().execute("");
			}else{
				ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
		        		getActivity(), android.R.layout.simple_spinner_item, lista_provincias);
		        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		        provincias.setAdapter(dataAdapter);
		        provincias.setSelection(0);
			} 
	        
	        TextView mensaje = (TextView) v.findViewById(R.id.mensaje);
	        // When noUbicacion is false the message is still VISIBLE but given height 0, so it
	        // takes no room in the layout.
	        if (((MainActivity) getActivity()).noUbicacion) {
	        	mensaje.setVisibility(View.VISIBLE);
			}else{
				mensaje.setVisibility(View.VISIBLE);
				mensaje.setHeight(0);
			}
	        
	        text_comer = (TextView) v.findViewById(R.id.textViewComer);
			text_belleza = (TextView) v.findViewById(R.id.textViewBelleza);
			text_deportes = (TextView) v.findViewById(R.id.textViewDeportes);
			text_formacion = (TextView) v.findViewById(R.id.textViewFormacion);
			text_ocio = (TextView) v.findViewById(R.id.textViewOcio);
			text_servicios = (TextView) v.findViewById(R.id.textViewServicios);
			text_compras = (TextView) v.findViewById(R.id.textViewCompras);	
			text_viajes = (TextView) v.findViewById(R.id.textViewViajar);	        

	        
	        comer = (ImageView) v.findViewById(R.id.comer);
	        comer.setOnClickListener(new View.OnClickListener() {
	        	
	            @Override
	            public void onClick(View v) {
	            	// Every category listener follows this pattern: reset all icons, highlight
	            	// this one, then toggle. For example, with categoria "1", tapping comer again
	            	// restores its normal icon and black text and sets categoria to ""; with
	            	// categoria "3", tapping comer leaves comer grey and sets "1".
	            	desmarcar_categorias();
	            	comer.setImageResource(R.drawable.comer_pressed);
	            	text_comer.setTextColor(Color.GRAY);
	            	if (categoria.equals("1")) {
	            		comer.setImageResource(R.drawable.comer);
	    		    	text_comer.setTextColor(Color.BLACK);
	    		    	categoria = "";
					} else {
						categoria = "1";
					}
	            }
	        });
	        
	        belleza = (ImageView) v.findViewById(R.id.belleza);
	        belleza.setOnClickListener(new View.OnClickListener() {
	        	
	            @Override
	            public void onClick(View v) {
	            	desmarcar_categorias();
	            	belleza.setImageResource(R.drawable.belleza_pressed);
	            	text_belleza.setTextColor(Color.GRAY);
	            	if (categoria.equals("2")) {
	            		belleza.setImageResource(R.drawable.belleza);
	    		        text_belleza.setTextColor(Color.BLACK);
	    		        categoria = "";	
					} else {
						categoria = "2";
					}
	            }
	        });
	        
	        deportes = (ImageView) v.findViewById(R.id.deportes);
	        deportes.setOnClickListener(new View.OnClickListener() {
	        	
	            @Override
	            public void onClick(View v) {
	            	desmarcar_categorias();
	            	deportes.setImageResource(R.drawable.deportes_pressed);
	            	text_deportes.setTextColor(Color.GRAY);
	            	if (categoria.equals("3")) {
	            		deportes.setImageResource(R.drawable.deportes);
	    		    	text_deportes.setTextColor(Color.BLACK);
	    		    	categoria = "";
					} else {
						categoria = "3";
					}
	            }
	        });
	        
	        formacion = (ImageView) v.findViewById(R.id.formacion);
	        formacion.setOnClickListener(new View.OnClickListener() {
	        	
	            @Override
	            public void onClick(View v) {
	            	desmarcar_categorias();
	            	formacion.setImageResource(R.drawable.formacion_pressed);
	            	text_formacion.setTextColor(Color.GRAY);
	            	// Formación sends code "8" and ocio below sends "4", so the codes do not
	            	// follow the order of the icons.
	            	if (categoria.equals("8")) {
	            		formacion.setImageResource(R.drawable.formacion);
	            		text_formacion.setTextColor(Color.BLACK);
	            		categoria = "";
					} else {
						categoria = "8";
					}
	            }
	        });
	        
	        ocio = (ImageView) v.findViewById(R.id.ocio);
	        ocio.setOnClickListener(new View.OnClickListener() {
	        	
	            @Override
	            public void onClick(View v) {
	            	desmarcar_categorias();
	            	ocio.setImageResource(R.drawable.ocio_pressed);
	            	text_ocio.setTextColor(Color.GRAY);
	            	if (categoria.equals("4")) {
	            		ocio.setImageResource(R.drawable.ocio);
		    	        text_ocio.setTextColor(Color.BLACK);
		    	        categoria = "";
					} else {
						categoria = "4";
					}
	            }
	        });
	        
	        servicios = (ImageView) v.findViewById(R.id.servicios);
	        servicios.setOnClickListener(new View.OnClickListener() {
	        	
	            @Override
	            public void onClick(View v) {
	            	desmarcar_categorias();
	            	servicios.setImageResource(R.drawable.servicios_pressed);
	            	text_servicios.setTextColor(Color.GRAY);
	            	if (categoria.equals("5")) {
	            		servicios.setImageResource(R.drawable.servicios);
	    		    	text_servicios.setTextColor(Color.BLACK);
	    		    	categoria = "";
					} else {
						categoria = "5";
					}
	            }
	        });
	        
	        compras = (ImageView) v.findViewById(R.id.compras);
	        compras.setOnClickListener(new View.OnClickListener() {
	        	
	            @Override
	            public void onClick(View v) {
	            	desmarcar_categorias();
	            	compras.setImageResource(R.drawable.compras_pressed);
	            	text_compras.setTextColor(Color.GRAY);
	            	if (categoria.equals("6")) {
	            		compras.setImageResource(R.drawable.compras);
		    	        text_compras.setTextColor(Color.BLACK);
		    	        categoria = "";
					} else {
						categoria = "6";
					}
	            	
	            }
	        });
	        
	        viajes = (ImageView) v.findViewById(R.id.viajar);
	        viajes.setOnClickListener(new View.OnClickListener() {
	        	
	            @Override
	            public void onClick(View v) {
	            	desmarcar_categorias();
	            	viajes.setImageResource(R.drawable.viajar_pressed);
	            	text_viajes.setTextColor(Color.GRAY);
	            	if (categoria.equals("7")) {
	            		viajes.setImageResource(R.drawable.viajar);
		    	        text_viajes.setTextColor(Color.BLACK);
		    	        categoria = "";
					} else {
						categoria = "7";
					}
	            }
	        });
	        
	        
	        Button btnSubmit = (Button) v.findViewById(R.id.btnSubmit);
	
	        // Clic de boton.
	        btnSubmit.setOnClickListener(new View.OnClickListener() {
	
	            @Override
	            public void onClick(View v) {
	
	            	((MainActivity) getActivity()).provinciaSeleccionada = String.valueOf(provincias.getSelectedItem());
	        		((MainActivity) getActivity()).categoriaSeleccionada = categoria;
	        		
	        		((MainActivity) getActivity()).currentFragment = 0;
	        		
	        		Fragment nextFragment = new FragmentPrincipal();
	    			FragmentManager fragmentManager = getFragmentManager();
	    			FragmentTransaction ft = fragmentManager.beginTransaction();
	    			// Replaces this fragment in content_frame under the tag "Cerca de ti"; with no
	    			// addToBackStack call, Back does not return to this filter screen.
	    			ft.replace(R.id.content_frame, nextFragment, "Cerca de ti");
	    			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
	    			ft.commit();
	        		
	            }
	
	        });
		}
		
        return v;
    }
	
	/**
	 * Restores all eight icons and labels to their normal look; it reads the view fields, so it
	 * can only run after onCreateView has set them on the online path.
	 */
	public void desmarcar_categorias(){
		
		comer.setImageResource(R.drawable.comer);
		belleza.setImageResource(R.drawable.belleza);
		deportes.setImageResource(R.drawable.deportes);
		formacion.setImageResource(R.drawable.formacion);
		ocio.setImageResource(R.drawable.ocio);
		servicios.setImageResource(R.drawable.servicios);
		compras.setImageResource(R.drawable.compras);
		viajes.setImageResource(R.drawable.viajar);
		
		text_comer.setTextColor(Color.BLACK);
		text_belleza.setTextColor(Color.BLACK);
		text_deportes.setTextColor(Color.BLACK);
		text_formacion.setTextColor(Color.BLACK);
		text_ocio.setTextColor(Color.BLACK);
		text_servicios.setTextColor(Color.BLACK);
		text_compras.setTextColor(Color.BLACK);
		text_viajes.setTextColor(Color.BLACK);
			
	}
	
	/**
	 * Downloads the names of active provinces in doInBackground, off the UI thread, and fills the
	 * spinner in onPostExecute, on the UI thread.
	 */
	private class ObtenerProvinciasActivas extends AsyncTask<String, String, String> {

		public ObtenerProvinciasActivas() {
		}

		@Override
		protected String doInBackground(String... params) {

			// url_base is set in onCreateView before execute is called, so it is ready here.
			String url = url_base+"/mobile/services/provincias/get_provincias_activas.php";
			JsonOfertas jParser = new JsonOfertas();
			String json = jParser.getJSONFromUrl(url);
			
			return json;
		}

		@Override
		protected void onPostExecute(String json) {
			super.onPostExecute(json);

			try {
				// A reply that is not a JSON array throws here, before the list is cleared, and
				// goes straight to the catch.
				JSONArray provinciasArray = new JSONArray(json);
				// Otra descarga, empezada al volver antes de que acabara esta, pudo llenarla ya
				lista_provincias.clear();

				for (int i = 0; i < provinciasArray.length(); i++) {
					JSONObject c = provinciasArray.getJSONObject(i);
					// Each item must have a "nombre" field; if one is missing, getString throws,
					// the loop stops and the catch empties the shared list, so the next visit
					// downloads it again.
					lista_provincias.add(c.getString("nombre"));
				}

				// The adapter wraps the shared list itself, so the spinner shows exactly the names
				// just added, starting on the first.
				ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
		        		getActivity(), android.R.layout.simple_spinner_item, lista_provincias);
		        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		        provincias.setAdapter(dataAdapter);
		        provincias.setSelection(0);
				
			} catch (JSONException | NullPointerException e) {
				// JSON and null pointer errors are handled the same way: the list is emptied and
				// no new adapter is set.
				e.printStackTrace();
				lista_provincias.clear();
			}
		}
	}
}
