/*
 * Builds the main offers grid, reading and writing shared state on MainActivity: the chosen
 * province and category, whether location is missing, the cached grid adapter and the last tapped
 * index. onCreateView sets the title, composes the request URL, and then does one of three things:
 * sends the user to the province picker, reuses the cached adapter, or starts ObtenerOfertas.
 * ObtenerOfertas may wait for a location fix and adds coordinates and a category filter to the
 * URL. It then parses the returned JSON array into DetalleOferta objects, stores a new
 * RejillaAdapter on MainActivity and wires item clicks. A null result marks location as missing
 * and moves to the province picker or to a fresh instance of this screen. Tapping an offer opens a
 * detail screen when its group holds one offer, otherwise a grouped list.
 */
package com.galvelor.city;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvelor.R;
import com.galvelor.adapters.LateralMenuAdapter;
import com.galvelor.adapters.RejillaAdapter;
import com.galvelor.jsonparser.JsonOfertas;
import com.galvelor.models.DetalleOferta;
import com.galvelor.models.Empresa;
import com.galvelor.utilidades.Utilidades;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every access to shared state casts getActivity() to MainActivity, so this fragment only works
 * when hosted by that activity. The fields below hold per-instance values passed from onCreateView
 * to the background task.
 */
public class FragmentPrincipal extends Fragment{
	
	//VARIABLE DE COMPROBACION DE CONEXION
	boolean internet;
	
	
	//la rejilla donde se cargaran las ofertas 
	public GridView rejilla;
	// liosta que contendra el detalle de las ofertas a cargar
	public ArrayList<DetalleOferta> ofertasDisponibles;
	
	/**
	 * url is built in onCreateView and then extended by ObtenerOfertas with coordinates and
	 * idCategoria. A fresh string is built on each onCreateView, so those extras are appended once
	 * per load.
	 */
	public String url, url_base;
	
	/**
	 * No-offers message. It is only looked up in the online branch, so it stays null when there is
	 * no connection.
	 */
	public TextView sin_ofertas;
	
	/**
	 * Image shown with sin_ofertas when a successful response holds zero offers; null in the
	 * offline path as well.
	 */
	public ImageView image_sinofertas;
	
	//variable que recibe si hay argumentos, para filtrado por categorias o para pedir las ofertas normales 
	public Bundle bundle;
	
	//variable que marcara la categoria seleccionada, vacia si no se ha seleccionado ninguna
	public String categoria_elegida;
	
	//fragment que se esta mostrando en estos momentos
	public int get_current_fragment;

	/**
	 * Screen diagonal in inches from getDiagonalInch, handed to RejillaAdapter along with the
	 * image cache.
	 */
	public Double pulgadas;

	/**
	 * Runs on each creation of the view, including on return from the detail or group screens;
	 * whether the network is hit depends on the cached adapter on MainActivity.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		url_base = Utilidades.getUrlBase();
		//obtenemos el fragment que estamos cargando en este momento 
		get_current_fragment = ((MainActivity)getActivity()).currentFragment;
		
		// si el fragment actual es el 1 se borra la provincia seleccionada
		if(get_current_fragment == 1){
			((MainActivity)getActivity()).provinciaSeleccionada = "";
		}
		
		
		// Title priority: the province name if one is chosen; else "Ofertas" when location is
		// known to be missing; else "Cerca de ti". Fragment 1 cleared the province just above, so
		// it never gets a province title.
		if(!((MainActivity)getActivity()).provinciaSeleccionada.equals("")){
			getActivity().setTitle(((MainActivity)getActivity()).provinciaSeleccionada);
		}else{
			if(((MainActivity)getActivity()).provinciaSeleccionada.equals("") && ((MainActivity)getActivity()).noUbicacion){
				getActivity().setTitle("Ofertas");
			}else{
				getActivity().setTitle("Cerca de ti");
			}
		}
		
		//recogemos si tenemos alguna categoria seleccionada
		categoria_elegida = ((MainActivity)getActivity()).categoriaSeleccionada;
		// inicializamos la lista de ofertas a cargar
		ofertasDisponibles = new ArrayList<DetalleOferta>();
		
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View v = inflater.inflate(R.layout.fragment_principal_layout, container, false);

		//inicializamos el gridview
		rejilla = (GridView)v.findViewById(R.id.lista_rejilla_principal);
		
		//recuperamos si tenemos o no acceso a internet
		internet = Utilidades.isOnline(getActivity());
		
		/* Recogemos las pulgadas en diagonal para ajustar mas los tamaños de las imagenes*/ 
		pulgadas=this.getDiagonalInch(getActivity());
		
		// Offline: only the warning popup is shown. No request is made, no loading dialog appears,
		// and the grid stays empty.
		if (!internet) {
			//sin conexion
			
			//cargamos una ventana de dialogo avisando que no hay conexion
			DialogFragmentAviso popup = new DialogFragmentAviso();
			popup.setFragmenteNombre("¡Ups!");
			popup.setFragmentMensaje(Utilidades.messageNoConexion());
			popup.setIcono(R.drawable.ico_ko);
			popup.show(getFragmentManager(), "");
			
		}else{
					
			sin_ofertas = (TextView)v.findViewById(R.id.tv_no_ofertas);
			sin_ofertas.setVisibility(View.INVISIBLE);
			// With a location available the layout's own text is kept; without one the generic
			// message replaces it.
			if(((MainActivity)getActivity()).noUbicacion){
				sin_ofertas.setText("¡Lo sentimos! No hay ofertas disponibles.");				
			}
			
			image_sinofertas = (ImageView)v.findViewById(R.id.image_mensaje);
			image_sinofertas.setVisibility(View.INVISIBLE);
			
			// The registration id obtained from MainActivity is sent as the token parameter of the
			// request.
			String reg_id = ((MainActivity)getActivity()).getRegistrationId(getActivity().getApplicationContext());

			// Spaces in the province become underscores, e.g. "La Rioja" gives provincia=La_Rioja.
			// Both URL forms carry grupo=1, the user id, dispositivo=1 and the token.
			if(!((MainActivity)getActivity()).provinciaSeleccionada.equals("")){
				//Si ha sido seleccionada la provincia
				url = url_base + "/mobile/services/ofertas/get-ofertas.php?grupo=1&provincia=" + ((MainActivity)getActivity()).provinciaSeleccionada.replaceAll(" ", "_") + "&idusuario=" + ((MainActivity)getActivity()).usuario.getId() + "&dispositivo=1&token=" + reg_id;
			}else{
				url = url_base + "/mobile/services/ofertas/get-ofertas.php?grupo=1&idusuario=" + ((MainActivity)getActivity()).usuario.getId() + "&dispositivo=1&token=" + reg_id;
			}
			
			// Arguments decide the category filter in ObtenerOfertas. A non-null bundle with a
			// positive idCategoria uses that id. A null bundle falls back to
			// categoriaSeleccionada. A bundle whose idCategoria is zero or absent adds no filter.
			bundle = this.getArguments();
			
			//mostramos el dialogo de estar cargando...					
			((MainActivity)getActivity()).ringProgressDialog = ProgressDialog.show(getActivity(), "Galvelor", "Buscando ofertas...", false);
			((MainActivity)getActivity()).ringProgressDialog.setContentView(R.layout.cargando_dialog);
			((MainActivity)getActivity()).ringProgressDialog.show();
			
			// With no location and no province there is nothing to search by, so this screen goes
			// straight to the province picker without fetching. Screen 1 is exempt because it has
			// just cleared the province itself.
			if(((MainActivity)getActivity()).noUbicacion && ((MainActivity)getActivity()).provinciaSeleccionada.equals("") && get_current_fragment != 1){
			
				((MainActivity)getActivity()).titlesRegister[2] = "Ofertas";
				((MainActivity)getActivity()).titlesUnRegister[1] = "Ofertas";
				
				// Registered users ("Si") get the drawer built from titlesRegister, whose entry 2
				// was relabelled above. Everyone else gets titlesUnRegister, entry 1.
				if(((MainActivity)getActivity()).usuario.getValor_registrado().equals("Si")){
					((MainActivity)getActivity()).mDrawerList.setAdapter(new LateralMenuAdapter(((MainActivity)getActivity()).getApplicationContext(), ((MainActivity)getActivity()).titlesRegister));						
				}else{
					((MainActivity)getActivity()).mDrawerList.setAdapter(new LateralMenuAdapter(((MainActivity)getActivity()).getApplicationContext(), ((MainActivity)getActivity()).titlesUnRegister));
				}
				
				((MainActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				((MainActivity)getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
				((MainActivity)getActivity()).rejilla = null;
				((MainActivity)getActivity()).index_ofert_select = 0;
				// The cached adapter and index were reset just above, so whatever loads next
				// fetches anew instead of reusing an old grid.
				Fragment fragment = new FragmentOfertasProvincia();
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.replace(R.id.content_frame, fragment, "Filtrar");	
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				ft.commit();
				//cerramos el dialogo de carga
				((MainActivity)getActivity()).ringProgressDialog.dismiss();	
			}else{
				
				// A null cached adapter means no usable list exists yet, so a background fetch
				// starts. Otherwise the stored adapter is reattached and scrolled to the last
				// tapped index with no network call, and the dialog is closed here.
				if(((MainActivity)getActivity()).rejilla == null){
					//cargamos la rejilla de las ofertas disponibles asincronamente
										
					//ejecutamos nuestra clase Auxiliar AsyncTask<>
					new ObtenerOfertas(getActivity(), rejilla).execute("");
					
				}else{
					//hay un adaptador previamente 
					
					rejilla.setAdapter(((MainActivity)getActivity()).rejilla);
					
					//setSelection para nos vaya al elemento de la lista que estabamos anteriormente					
					rejilla.setSelection(((MainActivity)getActivity()).index_ofert_select);
					
					//Lanzamos evento al pulsar un item del gridview  
					rejilla.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
							
							// Connectivity is checked again on each tap because opening an offer
							// needs the network even when the grid came from cache.
							internet = Utilidades.isOnline(getActivity());
							
							if (!internet) {
								//sin conexion
								//cargamos una ventana de dialogo avisando que no hay conexion
								DialogFragmentAviso popup = new DialogFragmentAviso();
								popup.setFragmenteNombre("¡Ups!");
								popup.setFragmentMensaje(Utilidades.messageNoConexion());
								popup.setIcono(R.drawable.ico_ko);
								popup.show(getFragmentManager(), "");
								
							}else{
								
								// The group size chooses the target. A size of 1 opens
								// FragmentDetalleOferta with the offer's fields. Any other size
								// opens FragmentOfertasGrupo keyed by this offer's id. The tapped
								// position is saved first so returning restores the scroll.
								int ofertasGrupo = ((DetalleOferta)parent.getItemAtPosition(position)).getNumOFertasGrupo();
								
								((MainActivity)getActivity()).index_ofert_select = position;
								
								if(ofertasGrupo == 1){
									Fragment fragment = new FragmentDetalleOferta();
									
									// The detail screen receives flat copies of the fields in its
									// arguments, while the full object is also stored on
									// MainActivity.ofertaSeleccionada below.
									Bundle args = new Bundle();
									args.putString("caducidad", ((DetalleOferta)parent.getItemAtPosition(position)).getCaducidad());
									args.putString("condiciones", ((DetalleOferta)parent.getItemAtPosition(position)).getCondiciones());
									args.putString("descripcion", ((DetalleOferta)parent.getItemAtPosition(position)).getDescripcion());
									args.putInt("descuento", ((DetalleOferta)parent.getItemAtPosition(position)).getDescuento());
									args.putInt("id", ((DetalleOferta)parent.getItemAtPosition(position)).getId());
									args.putString("imagen", ((DetalleOferta)parent.getItemAtPosition(position)).getImagen());
									args.putString("precioahora", ((DetalleOferta)parent.getItemAtPosition(position)).getPrecioahora());
									args.putString("precioantes", ((DetalleOferta)parent.getItemAtPosition(position)).getPrecioantes());
									args.putString("titulo", ((DetalleOferta)parent.getItemAtPosition(position)).getTitulo());
									args.putInt("unidades", ((DetalleOferta)parent.getItemAtPosition(position)).getUnidades());
									
									//info empresa
									args.putString("nombreEmpresa", ((DetalleOferta)parent.getItemAtPosition(position)).getEmpresa().getNombre());
									args.putString("emailEmpresa", ((DetalleOferta)parent.getItemAtPosition(position)).getEmpresa().getEmail());
									args.putString("telefonoEmpresa", ((DetalleOferta)parent.getItemAtPosition(position)).getEmpresa().getTelefono());
									args.putString("webEmpresa", ((DetalleOferta)parent.getItemAtPosition(position)).getEmpresa().getDir_web());
									args.putString("direccionEmpresa", ((DetalleOferta)parent.getItemAtPosition(position)).getEmpresa().getDirecion());
									
									args.putDouble("latitud", ((DetalleOferta)parent.getItemAtPosition(position)).getLatitud());
									args.putDouble("longitud", ((DetalleOferta)parent.getItemAtPosition(position)).getLongitud());
									
									args.putInt("tipo", ((DetalleOferta)parent.getItemAtPosition(position)).getTipo());
																	
									//cargamos la oferta seleccionada en la clase principal
									((MainActivity)getActivity()).ofertaSeleccionada = (DetalleOferta)parent.getItemAtPosition(position);
									
									fragment.setArguments(args);
									FragmentTransaction ft = getFragmentManager().beginTransaction();
									// The tag "Rejilla" identifies the detail screen opened from
									// this grid. The tap handler created in ObtenerOfertas uses
									// the same navigation, so both must change together.
									ft.replace(R.id.content_frame, fragment, "Rejilla");									
									// Commit the transaction
									
									ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
									
									ft.commit();
								}else{
									Fragment fragment = new FragmentOfertasGrupo();
									
									Bundle args = new Bundle();
																
									args.putInt("idOfertaPrincipal", ((DetalleOferta)parent.getItemAtPosition(position)).getId());
									
									fragment.setArguments(args);
									FragmentTransaction ft = getFragmentManager().beginTransaction();
									ft.replace(R.id.content_frame, fragment, "Agrupadas");									
									// Commit the transaction
									ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
									ft.commit();
								}
							}
						}
												
					});
				
					//cerramos el dialogo de carga
					((MainActivity)getActivity()).ringProgressDialog.dismiss();				
					
				}
				
			}
			
			
		}
		
		return v;

	}
	
	
	/**
	 * Background loader: doInBackground returns the raw JSON text or null, and onPostExecute turns
	 * it into the grid or a redirect on the UI thread. It writes into this fragment's url,
	 * ofertasDisponibles and the views.
	 */
	private class ObtenerOfertas extends AsyncTask<String, String, String>{
		
		GridView mGridView;

		Activity mContex;
				
		int idProvincia = 0;
		
		
		public ObtenerOfertas(Activity contex , GridView  gview) {
			mGridView = gview;
			mContex = contex;
		}
		
		/**
		 * Three paths. With noUbicacion set, the offers are fetched directly. Otherwise it polls
		 * for a fix and, if one arrives, adds coordinates and fetches. If no fix arrives and
		 * noUbicacion is still false, it returns null without any request.
		 */
		@Override
		protected String doInBackground(String... p) {

			String jsonFromUrl = null;
			Location localizacion= ((MainActivity)mContex).getCurrentLocation();
					
			// Times are whole seconds, so the poll below ends after between 9 and 10 real seconds.
			// For example, a start at 100.9 s stops once the clock reads 110.0 s. second_fin
			// starts at 0, so the loop body runs at least once when there is no fix. The loop
			// polls without sleeping.
			long second_ini = System.currentTimeMillis() / 1000;
			long second_fin = 0;
				
			if(((MainActivity)mContex).noUbicacion){
				
				// Filter example: an idCategoria of 5 in the arguments appends "&idCategoria=5";
				// the arguments win over categoriaSeleccionada.
				if(bundle != null && bundle.getInt("idCategoria") > 0){
					url += ("&idCategoria=" + bundle.getInt("idCategoria"));
				}			
				else if(bundle == null && !categoria_elegida.equals("")){
					url += ("&idCategoria=" + categoria_elegida);
				}
									
				JsonOfertas jParser = new JsonOfertas();	
				
				jsonFromUrl = jParser.getJSONFromUrl(url);
				
			}else{
				
				// esperamos hasta 10 segundos a obtener la ubicacion
				while (localizacion == null && second_fin - second_ini < 10){
					localizacion = ((MainActivity)mContex).getCurrentLocation();
					second_fin =System.currentTimeMillis() / 1000;
				}
				
				// Once a fix arrives, noUbicacion is cleared on MainActivity so later screens
				// treat location as available.
				if(localizacion != null){
					
					((MainActivity)mContex).noUbicacion = false;
					
					if(((MainActivity)mContex).provinciaSeleccionada == ""){
						// Coordinates are added only when no province is chosen, giving e.g.
						// "&lat=40.4&long=-3.7"; with a province, the province parameter alone
						// picks the area.
						url += ("&lat=" + localizacion.getLatitude() + "&long=" + localizacion.getLongitude());
					}					
					
					if(bundle != null && bundle.getInt("idCategoria") > 0){
						url += ("&idCategoria=" + bundle.getInt("idCategoria"));
					}			
					else if(bundle == null && !categoria_elegida.equals("")){
						url += ("&idCategoria=" + categoria_elegida);
					}
					
					Log.i("URL", url);
					
					JsonOfertas jParser = new JsonOfertas();	
					
					jsonFromUrl = jParser.getJSONFromUrl(url);
					
				}else{
					
					// This branch only fetches if noUbicacion was set during the wait; otherwise
					// jsonFromUrl stays null.
					if(((MainActivity)mContex).noUbicacion){
											
						if(bundle != null && bundle.getInt("idCategoria") > 0){
							url += ("&idCategoria=" + bundle.getInt("idCategoria"));
						}			
						else if(bundle == null && !categoria_elegida.equals("")){
							url += ("&idCategoria=" + categoria_elegida);
						}
											
						JsonOfertas jParser = new JsonOfertas();	
											
						jsonFromUrl = jParser.getJSONFromUrl(url);
												
					}
				}
				
			}
			return jsonFromUrl;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);		
			if(getActivity() == null){
				return; // el usuario ya dejó la pantalla
			}
						
			// A null result means no request was made or the request returned nothing. Either way
			// location is marked missing and the cached adapter and index are cleared before
			// moving on.
			if(result == null){
				
				//no hay resultados de ofertas
				
				String provincia_seleccionada = ((MainActivity)getActivity()).provinciaSeleccionada;
				// ya se pidieron sin ubicacion: volver a cargar repetiria el mismo fallo
				boolean ya_sin_ubicacion = ((MainActivity)getActivity()).noUbicacion;
				
				((MainActivity)getActivity()).noUbicacion = true;
				((MainActivity)getActivity()).rejilla = null;
				((MainActivity)getActivity()).index_ofert_select = 0;

				// With no province chosen, or when the offers were already asked for without a
				// location, the only way forward is to ask for a province. Otherwise a fresh
				// FragmentPrincipal asks for the chosen province's offers without a location.
				if(provincia_seleccionada.equals("") || ya_sin_ubicacion){								
					//MANDAMOS AL USUARIO A PEDIR UBICACION POR PROVINCIA				
				
					((MainActivity)getActivity()).titlesRegister[2] = "Ofertas";
					((MainActivity)getActivity()).titlesUnRegister[1] = "Ofertas";
					
					// Same drawer rebuild as in onCreateView, so the "Ofertas" label appears in
					// the menu after the redirect.
					if(((MainActivity)getActivity()).usuario.getValor_registrado().equals("Si")){
						((MainActivity)getActivity()).mDrawerList.setAdapter(new LateralMenuAdapter(((MainActivity)getActivity()).getApplicationContext(), ((MainActivity)getActivity()).titlesRegister));						
					}else{
						((MainActivity)getActivity()).mDrawerList.setAdapter(new LateralMenuAdapter(((MainActivity)getActivity()).getApplicationContext(), ((MainActivity)getActivity()).titlesUnRegister));
					}
					
					((MainActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
					((MainActivity)getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
					
					Fragment fragment = new FragmentOfertasProvincia();
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					ft.replace(R.id.content_frame, fragment, "Filtrar");	
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
					// commitAllowingStateLoss is used because this runs after asynchronous work.
					// The activity may already have saved its state by then, and commit() would
					// throw in that case.
					ft.commitAllowingStateLoss();
					//cerramos el dialogo de carga
					((MainActivity)getActivity()).ringProgressDialog.dismiss();
			
				}else{
									
					((MainActivity)getActivity()).titlesRegister[2] = "Ofertas";
					((MainActivity)getActivity()).titlesUnRegister[1] = "Ofertas";
					
					if(((MainActivity)getActivity()).usuario.getValor_registrado().equals("Si")){
						((MainActivity)getActivity()).mDrawerList.setAdapter(new LateralMenuAdapter(((MainActivity)getActivity()).getApplicationContext(), ((MainActivity)getActivity()).titlesRegister));						
					}else{
						((MainActivity)getActivity()).mDrawerList.setAdapter(new LateralMenuAdapter(((MainActivity)getActivity()).getApplicationContext(), ((MainActivity)getActivity()).titlesUnRegister));
					}
					
					((MainActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
					((MainActivity)getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
					
					//con provincia seleccionada y sin resultados se vuelve a cargar el fragment principal
					Fragment fragment = new FragmentPrincipal();
					// The new instance sees noUbicacion true and a chosen province, so its task
					// fetches by province without waiting for location. If that also returns null,
					// ya_sin_ubicacion is true and the user goes to the province picker, which
					// ends the retry chain.
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					ft.replace(R.id.content_frame, fragment, "Cerca de ti");	
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
					ft.commitAllowingStateLoss();
					//cerramos el dialogo de carga
					((MainActivity)getActivity()).ringProgressDialog.dismiss();
					
				}
				
				
			}else{
				//Creamos un array con el detalle somero de cada oferta
				
				try 
				{	
					//obtenemos el array principal 
					JSONArray ofertas = new JSONArray(result);
					
					//recorremos el array de ofertas para construir la lista de ofertas a mostrar en la rejilla
					for(int i = 0; i < ofertas.length(); i++){
						
						//obtnemos el detalle de la oferta en cuestion
						JSONObject c = ofertas.getJSONObject(i);
						
						// Offers are appended to ofertasDisponibles, which onCreateView created
						// empty for this load.
						DetalleOferta d = new DetalleOferta();

						// getString, getInt and getDouble throw JSONException for a missing or
						// mistyped key. That stops the loop at this offer, and the offers already
						// added stay in the list.
						d.setCaducidad(c.getString("caducidad"));
						d.setCondiciones(c.getString("condiciones"));
						d.setDescripcion(c.getString("descripcion"));										
						d.setDescuento(c.getInt("descuento"));										
						// Distance comes from the server; it is present in the response even
						// though the URL may carry no coordinates.
						d.setDistancia(c.getDouble("distancia"));										
						d.setId(c.getInt("id"));
						d.setImagen(c.getString("imagen"));
						// Prices are read from the formatted keys and kept as strings, ready for
						// display.
						d.setPrecioahora(c.getString("precioahoraformat"));										
						d.setPrecioantes(c.getString("precioantesformat"));										
						d.setTitulo(c.getString("titulo"));					
						d.setUnidades(c.getInt("unidades"));	
																
						d.setLatitud(c.getDouble("lat"));
						d.setLongitud(c.getDouble("lng"));
						
						d.setTipo(c.getInt("tipo"));
						
						//cargamos tambien el numero de ofertas que contiene el grupo
						d.setNumOFertasGrupo(c.getInt("numOfertasGrupo"));
																		
						// Each offer must carry a nested empresa object; its fields feed the
						// company entries of the detail arguments.
						JSONObject empresa = c.getJSONObject("empresa");
												
						Empresa e = new Empresa();
						e.setNombre(empresa.getString("nombre"));										
						e.setEmail(empresa.getString("email"));										
						e.setTelefono(empresa.getString("telefono"));										
						e.setDir_web(empresa.getString("web"));										
						e.setDirecion(empresa.getString("direccion"));	
						e.setId(empresa.getInt("id"));
						
						d.setEmpresa(e);										
												
						//agregamos a la lista de ofertas disponibles estas ofertas que vamos dfinendo								
						ofertasDisponibles.add(d);
					}
					
				} catch (JSONException e1) {
					// If the response is not a JSON array at all, nothing is added and the screen
					// falls through to the no-offers message below.
					e1.printStackTrace();
				}
				
				((MainActivity)getActivity()).rejilla = new RejillaAdapter(mContex, ofertasDisponibles, ((MainActivity)getActivity()).cacheImagenes, pulgadas);
				// The adapter is stored on MainActivity so that recreating this view reuses it
				// instead of fetching again.
				mGridView.setAdapter(((MainActivity)getActivity()).rejilla);		
				
				//Lanzamos evento al pulsar un item del gridview  
				mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						
						// Tap handling matches the listener in onCreateView: recheck the
						// connection, save the position, then choose the detail or group screen by
						// group size.
						internet = Utilidades.isOnline(getActivity());
						
						if (!internet) {
							//sin conexion
							//cargamos una ventana de dialogo avisando que no hay conexion
							DialogFragmentAviso popup = new DialogFragmentAviso();
							popup.setFragmenteNombre("¡Ups!");
							popup.setFragmentMensaje(Utilidades.messageNoConexion());
							popup.setIcono(R.drawable.ico_ko);
							popup.show(getFragmentManager(), "");
							
						}else{
															
							int ofertas_grupo = ((DetalleOferta)parent.getItemAtPosition(position)).getNumOFertasGrupo();
							
							((MainActivity)getActivity()).index_ofert_select = position;
							
							if(ofertas_grupo == 1){
														
								Fragment fragment = new FragmentDetalleOferta();
								
								Bundle args = new Bundle();
								args.putString("caducidad", ((DetalleOferta)parent.getItemAtPosition(position)).getCaducidad());
								args.putString("condiciones", ((DetalleOferta)parent.getItemAtPosition(position)).getCondiciones());
								args.putString("descripcion", ((DetalleOferta)parent.getItemAtPosition(position)).getDescripcion());
								args.putInt("descuento", ((DetalleOferta)parent.getItemAtPosition(position)).getDescuento());
								args.putInt("id", ((DetalleOferta)parent.getItemAtPosition(position)).getId());
								args.putString("imagen", ((DetalleOferta)parent.getItemAtPosition(position)).getImagen());
								args.putString("precioahora", ((DetalleOferta)parent.getItemAtPosition(position)).getPrecioahora());
								args.putString("precioantes", ((DetalleOferta)parent.getItemAtPosition(position)).getPrecioantes());
								args.putString("titulo", ((DetalleOferta)parent.getItemAtPosition(position)).getTitulo());
								args.putInt("unidades", ((DetalleOferta)parent.getItemAtPosition(position)).getUnidades());
								
								//info empresa
								args.putString("nombreEmpresa", ((DetalleOferta)parent.getItemAtPosition(position)).getEmpresa().getNombre());
								args.putString("emailEmpresa", ((DetalleOferta)parent.getItemAtPosition(position)).getEmpresa().getEmail());
								args.putString("telefonoEmpresa", ((DetalleOferta)parent.getItemAtPosition(position)).getEmpresa().getTelefono());
								args.putString("webEmpresa", ((DetalleOferta)parent.getItemAtPosition(position)).getEmpresa().getDir_web());
								args.putString("direccionEmpresa", ((DetalleOferta)parent.getItemAtPosition(position)).getEmpresa().getDirecion());
																
								args.putDouble("latitud", ((DetalleOferta)parent.getItemAtPosition(position)).getLatitud());
								args.putDouble("longitud", ((DetalleOferta)parent.getItemAtPosition(position)).getLongitud());
								
								args.putInt("tipo", ((DetalleOferta)parent.getItemAtPosition(position)).getTipo());
								
								//cargamos la oferta seleccionada en la clase principal
								((MainActivity)getActivity()).ofertaSeleccionada = (DetalleOferta)parent.getItemAtPosition(position);
								
								fragment.setArguments(args);
								FragmentTransaction ft = getFragmentManager().beginTransaction();
								ft.replace(R.id.content_frame, fragment, "Rejilla");									
								// Commit the transaction
								
								ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
								
								ft.commit();
							}else{
								Fragment fragment = new FragmentOfertasGrupo();
																
								Bundle args = new Bundle();
															
								args.putInt("idOfertaPrincipal", ((DetalleOferta)parent.getItemAtPosition(position)).getId());
								
								fragment.setArguments(args);
								FragmentTransaction ft = getFragmentManager().beginTransaction();
								ft.replace(R.id.content_frame, fragment, "Agrupadas");									
								// Commit the transaction
								ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
								ft.commit();
							}
						}
					}
									
				});
			
				//cerramos el dialogo de carga
				((MainActivity)getActivity()).ringProgressDialog.dismiss();
				
				
				// sin_ofertas and image_sinofertas are non-null here because the task only starts
				// in the online branch. An empty list shows the message and drops the cached
				// adapter, so the next visit fetches again rather than reusing an empty grid.
				if(ofertasDisponibles.size() > 0){
					sin_ofertas.setVisibility(View.INVISIBLE);
					image_sinofertas.setVisibility(View.INVISIBLE);
				}else{
					sin_ofertas.setVisibility(View.VISIBLE);
					image_sinofertas.setVisibility(View.VISIBLE);
					((MainActivity)getActivity()).rejilla = null; 
				}
												
			}
			
		}
		
	}
	
	/**
	 * Diagonal in inches from the pixel size and the density bucket of the default display.
	 */
	public Double getDiagonalInch(Activity activity){
		
		DisplayMetrics dm = new DisplayMetrics();
	    WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
	    wm.getDefaultDisplay().getMetrics(dm);

	    int measuredwidth = dm.widthPixels;
	    int measuredheight = dm.heightPixels;

	    // Pythagoras on pixel counts. For example, 1080 by 1920 gives sqrt(1166400 + 3686400) ≈
	    // 2202.9 pixels.
	    double d = Math.sqrt(measuredwidth*measuredwidth + measuredheight*measuredheight);

	    // Dividing by densityDpi turns pixels into inches, e.g. 2202.9 / 480 ≈ 4.59. densityDpi is
	    // a bucket value, so the result is approximate.
	    double screenInches = d / dm.densityDpi;
	    
	    return screenInches;
				
	}
	
	
}
