/*
 * Shows the signed-in user's coupons in a list and opens a redemption screen for a tapped one.
 * onCreateView checks connectivity, shows a loading dialog held on MainActivity, reads the
 * installed versionCode into appVersion, and then starts ObtenerCupones. That task fetches JSON on
 * a worker thread. Back on the UI thread it builds Cupon objects into cuponesDisponibles, attaches
 * the adapter, and enables taps only when appVersion is at least the version the server sent. The
 * task depends on onCreateView having set url_base, appVersion and the view fields before it
 * starts.
 */
package com.galvelor.city;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galvelor.R;
import com.galvelor.adapters.CuponesAdapter;
import com.galvelor.jsonparser.JsonOfertas;
import com.galvelor.models.Cupon;
import com.galvelor.models.DetalleOferta;
import com.galvelor.models.Empresa;
import com.galvelor.utilidades.Utilidades;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentMisCupones extends Fragment {

	public ListView listaCupones;
	public TextView sin_cupones;
	public ImageView image_sincupones;
	public String url_base;
	/**
	 * Filled only by ObtenerCupones.onPostExecute, and created empty again on each onCreateView,
	 * so a rebuilt view does not list entries twice.
	 */
	public ArrayList<Cupon> cuponesDisponibles;
	/**
	 * Installed versionCode as a decimal string, compared as a number with the version the server
	 * requires.
	 */
	public String appVersion;
	/**
	 * Latest connectivity result, checked again on every list tap.
	 */
	boolean internet;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

		getActivity().setTitle("Mis cupones");

		cuponesDisponibles = new ArrayList<Cupon>();
		View view = inflater.inflate(R.layout.fragment_miscupones, container,false);
		
        url_base = Utilidades.getUrlBase();
        internet = Utilidades.isOnline(getActivity());

        // Offline: only a warning dialog is shown, the view fields stay unbound and no fetch
        // starts, so the layout is returned with no data.
        if (!internet){
        	
            DialogFragmentAviso fragment1 = new DialogFragmentAviso();
            fragment1.setFragmenteNombre("¡Ups!");
            fragment1.setFragmentMensaje(Utilidades.messageNoConexion());
            fragment1.setIcono(R.drawable.ico_ko);
            fragment1.show(getFragmentManager(), "");  
        	
        } else {
	
			this.listaCupones = (ListView) view.findViewById(R.id.lv_cupones);
			this.sin_cupones = (TextView) view.findViewById(R.id.tv_no_cupones);
			this.sin_cupones.setVisibility(View.INVISIBLE);

			this.image_sincupones = (ImageView) view.findViewById(R.id.image_mensaje);
			this.image_sincupones.setVisibility(View.INVISIBLE);

			((MainActivity) getActivity()).ringProgressDialog = ProgressDialog
					.show(getActivity(), "Galvelor", "Buscando ofertas...", false);
			((MainActivity) getActivity()).ringProgressDialog
					.setContentView(R.layout.cargando_dialog);
			((MainActivity) getActivity()).ringProgressDialog.show();

			try {
				PackageInfo pInfo = getActivity().getApplicationContext()
						.getPackageManager()
						.getPackageInfo(
								getActivity().getApplicationContext()
										.getPackageName(), 0);

				// versionCode is an int, and prefixing "" turns it into a string; for example 12
				// becomes "12".
				appVersion = "" + pInfo.versionCode;
				Log.i("VERSIONACTUAL", appVersion);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			// The activity is passed so the task can read the user id from MainActivity;
			// doInBackground ignores the empty string parameter.
			new ObtenerCupones(getActivity(), listaCupones).execute("");
        }
		return view;
	}

	/**
	 * Runs the coupon request off the UI thread and renders the result on it.
	 */
	private class ObtenerCupones extends AsyncTask<String, String, String> {
		ListView mListView;
		Activity mContex;
		
		public ObtenerCupones(Activity contex, ListView lview) {
			this.mListView = lview;
			this.mContex = contex;
		}

		@Override
		protected String doInBackground(String... params) {

			JsonOfertas jParser = new JsonOfertas();
			// The user id is appended as the idUsuario query parameter, and the raw response text
			// is handed to onPostExecute without parsing.
			String ofertas = jParser.getJSONFromUrl(url_base+"/mobile/services/cupones/get-cupones.php?idUsuario="+((MainActivity) mContex).usuario.getId());
			return ofertas;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (getActivity() == null) {
				return; // el usuario ya dejó la pantalla
			}

			// Keeps the version field of the last parsed coupon; it stays empty if there are no
			// coupons or parsing fails before the first one.
			String versionActual = "";

			try {
				// A response that is not a JSON array, or a null result, throws here and is caught
				// below, which leaves the list empty. A failure partway through keeps the coupons
				// parsed before the bad entry.
				JSONArray ofertas = new JSONArray(result);

				for (int i = 0; i < ofertas.length(); i++) {

					JSONObject c = ofertas.getJSONObject(i);

					Cupon cupon = new Cupon();
					cupon.setId(c.getInt("id"));
					cupon.setEstado(c.getInt("estado"));	
					cupon.setTipo(c.getInt("tipo"));
					cupon.setGenerado(c.getString("fechaGenerado"));
					// A leading space is added before the code is stored; for example "AB12"
					// becomes " AB12".
					cupon.setCodigo(" "+c.getString("codigo"));
					cupon.setCaducado(c.getInt("caducado"));
					// Each entry overwrites this value, so the last entry's version decides
					// whether taps are enabled.
					versionActual = c.getString("version");
					
					JSONObject oferta = c.getJSONObject("oferta");
					DetalleOferta detOferta = new DetalleOferta();
					detOferta.setId(oferta.getInt("id"));
					detOferta.setImagen(oferta.getString("imagen"));
					detOferta.setTitulo(oferta.getString("titulo"));
					detOferta.setDescripcion(oferta.getString("descripcion"));
					detOferta.setPrecioantes(oferta.getString("precioantesformat"));
					detOferta.setPrecioahora(oferta.getString("precioahoraformat"));
					// The expiry date is read from the coupon object, not from the nested offer.
					detOferta.setCaducidad(c.getString("fechaCaducidad"));
					detOferta.setDescuento(oferta.getInt("descuento"));	
					detOferta.setTipo(oferta.getInt("tipo"));
					detOferta.setCondiciones(oferta.getString("condiciones"));
					detOferta.setIncluye(oferta.getString("incluye"));

					JSONObject empresa = oferta.getJSONObject("empresa");

					Empresa emp = new Empresa();

					emp.setId(empresa.getInt("id"));
					emp.setNombre(empresa.getString("nombre"));
					emp.setPin(empresa.getString("pin"));
					detOferta.setEmpresa(emp);
					cupon.setOferta(detOferta);

					cuponesDisponibles.add(cupon);
				}

			} catch (JSONException | NullPointerException e) {
				e.printStackTrace();
			}

			Log.i("VersionActual", versionActual);

			// The adapter is set even after a parse failure, so the list shows whatever was
			// parsed, which may be nothing.
			mListView.setAdapter(new CuponesAdapter(this.mContex,
					cuponesDisponibles));

			// When the server sent no version, "0" makes the comparison below pass for any
			// non-negative installed versionCode.
			if (versionActual.equals("")) {
				versionActual = "0";
			}

			// Coupons can only be redeemed when the installed version is at least the one required by the server
			if (Integer.parseInt(appVersion) >= Integer.parseInt(versionActual)) {
				// Example: installed 12 with required "10" enables taps. Required "15" leaves the
				// list with no click listener and shows the update dialog instead.
				mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						
			            // Connectivity is checked again here because it may have changed since the
			            // list loaded.
			            internet = Utilidades.isOnline(getActivity());

			            if (!internet){
			            	
			                DialogFragmentAviso fragment1 = new DialogFragmentAviso();
			                fragment1.setFragmenteNombre("¡Ups!");
			                fragment1.setFragmentMensaje(Utilidades.messageNoConexion());
			                fragment1.setIcono(R.drawable.ico_ko);
			                fragment1.show(getFragmentManager(), "");  
			            	
			            } else {
							// Copies every field the redemption screen needs into its arguments,
							// reading each value from the tapped Cupon at the adapter position.
							Bundle bundle = new Bundle();
	
							bundle.putInt("IdCupon", ((Cupon) arg0
									.getItemAtPosition(arg2)).getId());
							
							bundle.putInt("EstadoCupon", ((Cupon) arg0
									.getItemAtPosition(arg2)).getEstado());
	
							bundle.putString("TituloCupon", ((Cupon) arg0
									.getItemAtPosition(arg2)).getOferta().getTitulo());
							
							bundle.putString("ImagenCupon", ((Cupon) arg0
									.getItemAtPosition(arg2)).getOferta().getImagen());
							
							
							bundle.putString("PAntesCupon", ((Cupon) arg0
									.getItemAtPosition(arg2)).getOferta().getPrecioantes());
							bundle.putString("PAhoraCupon", ((Cupon) arg0
									.getItemAtPosition(arg2)).getOferta().getPrecioahora());
							
	
							bundle.putString("DescripcionCupon", ((Cupon) arg0
									.getItemAtPosition(arg2)).getOferta().getDescripcion());
							
							bundle.putString("CaducidadCupon", ((Cupon) arg0
									.getItemAtPosition(arg2)).getOferta().getCaducidad());
							
							bundle.putString("GeneradoCupon", ((Cupon) arg0
									.getItemAtPosition(arg2)).getGenerado());
							
							bundle.putInt("TipoOferta", ((Cupon) arg0
									.getItemAtPosition(arg2)).getOferta().getTipo());
							
							bundle.putString("CodigoCupon", ((Cupon) arg0
									.getItemAtPosition(arg2)).getCodigo());
	
							bundle.putInt("idEmpresa", ((Cupon) arg0
									.getItemAtPosition(arg2)).getOferta().getEmpresa().getId());
							bundle.putString("NombreEmpresa", ((Cupon) arg0
									.getItemAtPosition(arg2)).getOferta().getEmpresa().getNombre());
							bundle.putString("pin", ((Cupon) arg0
									.getItemAtPosition(arg2)).getOferta().getEmpresa().getPin());
							
							bundle.putString("IncluyeCupon", ((Cupon) arg0
									.getItemAtPosition(arg2)).getOferta().getIncluye());
							
							bundle.putString("CondicionesCupon", ((Cupon) arg0
									.getItemAtPosition(arg2)).getOferta().getCondiciones());
							
							bundle.putInt("Caducado", ((Cupon) arg0
									.getItemAtPosition(arg2)).getCaducado());
	
							Fragment fragment = new FragmentCanjeoCupon();
							fragment.setArguments(bundle);
	
							FragmentTransaction ft = getFragmentManager()
									.beginTransaction();
							// Replaces the current screen in content_frame, and the "Canjeo" tag
							// lets the fragment manager find it by tag later.
							ft.replace(R.id.content_frame, fragment, "Canjeo");
							ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
							ft.commit();
			            }
					}
				});

				((MainActivity) getActivity()).ringProgressDialog.dismiss();
				
			} else {

				((MainActivity) getActivity()).ringProgressDialog.dismiss();

				// The list stays visible but its rows do not respond, and the user is told to
				// update the app.
				DialogFragmentAviso fragment = new DialogFragmentAviso();
				fragment.setFragmenteNombre("Galvelor");
				fragment.setFragmentMensaje("Para canjear los cupones es necesario actualizar la versión de la aplicación");
				fragment.show(getFragmentManager(), "");
			}
			
            // The empty-state text and image show only when no coupon was parsed, whatever the
            // version check decided.
            if (cuponesDisponibles.size()>0){
            	sin_cupones.setVisibility(View.INVISIBLE);
            	image_sincupones.setVisibility(View.INVISIBLE);
            } else {
            	sin_cupones.setVisibility(View.VISIBLE);
            	image_sincupones.setVisibility(View.VISIBLE);
            }
		}
	}

}
