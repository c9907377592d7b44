/*
 * Lists the companies the current user follows and offers a QR scan button in one of two layouts,
 * depending on whether that list is empty. Each onResume rebuilds the list: it shows
 * MainActivity's shared progress dialog and starts ObtenerEmpresas, whose onPostExecute fills the
 * adapter, chooses which QR button and caption to show, and dismisses that dialog. The scan is
 * started through the activity with request code 1, so the scan result reaches the activity rather
 * than this fragment.
 */
package com.galvelor.city;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dm.zbar.android.scanner.ZBarScannerActivity;
import com.galvelor.R;
import com.galvelor.adapters.SeguirAdapter;
import com.galvelor.jsonparser.JsonOfertas;
import com.galvelor.models.Empresa;
import com.galvelor.utilidades.Utilidades;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentSeguirEmpresaQR extends Fragment {
	
	/**
	 * Root view kept from onCreateView so onResume and the background task can find child views.
	 */
	public View v;
	public TextView nombre_sigues;
	public ListView listaempresas;
	/**
	 * Recreated on every onResume, so returning to the screen does not add duplicate companies.
	 */
	public ArrayList<Empresa> empresas_seguidas;
	public ImageView leer_qr_sin;
	public ImageView leer_qr_con;
	public ImageView texto_leer_qr_sin;
	public ImageView texto_leer_qr_con;
	public String url_base;	
	boolean internet;
	
    public FragmentSeguirEmpresaQR() {}
    
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
		getActivity().setTitle("Empresas");
		v = inflater.inflate(R.layout.fragment_seguir_empresa_qr,container, false);
		return v;
	}
	
	 /** Check if this device has a camera */
    public boolean isCameraAvailable() {
        // FEATURE_CAMERA reports a rear-facing camera; without one, the QR buttons do nothing when
        // tapped.
        PackageManager pm = getActivity().getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }
   
	@Override
	public void onResume() {
	    super.onResume();

	    empresas_seguidas = new ArrayList<Empresa>();
		url_base= Utilidades.getUrlBase();
		
		// When offline, only the notice is shown; the views are not looked up and no fetch starts.
		internet = Utilidades.isOnline(getActivity());
		if (!internet){
			DialogFragmentAviso popupaviso = new DialogFragmentAviso();						
			popupaviso.setFragmenteNombre("¡Ups!");
			popupaviso.setFragmentMensaje(Utilidades.messageNoConexion());
			popupaviso.setIcono(R.drawable.ico_ko);
			popupaviso.show(getFragmentManager(), "");
		}else{
		
			nombre_sigues = (TextView)v.findViewById(R.id.texto_empresas);			
			
			listaempresas= (ListView)v.findViewById(R.id.empresas_listado);
			leer_qr_sin = (ImageView)v.findViewById(R.id.boton_leer_qr);
			leer_qr_con = (ImageView)v.findViewById(R.id.boton_leer_qr_empresas);
			texto_leer_qr_sin= (ImageView)v.findViewById(R.id.texto_leer_qr);
			texto_leer_qr_con = (ImageView)v.findViewById(R.id.texto_leer_qr_empresas);
			// All four QR views are hidden until the result decides which pair to show.
			leer_qr_sin.setVisibility(View.GONE);
			texto_leer_qr_sin.setVisibility(View.GONE);
			leer_qr_con.setVisibility(View.GONE);
			texto_leer_qr_con.setVisibility(View.GONE);
			
			//Ventana de progreso
			((MainActivity)getActivity()).ringProgressDialog = ProgressDialog.show(getActivity(), "Galvelor", "Buscando ofertas...", false);
			((MainActivity)getActivity()).ringProgressDialog.setContentView(R.layout.cargando_dialog);
			((MainActivity)getActivity()).ringProgressDialog.show();	
			
			// Obtenemos las empresas
			new ObtenerEmpresas(getActivity(), listaempresas).execute("");	
			
		}
		
	}
	/**
	 * Downloads the followed-company JSON off the main thread and applies it to the list and QR
	 * views on the main thread.
	 */
	private class ObtenerEmpresas extends AsyncTask<String, String, String> {
		ListView mListView;
		Activity mContex;

		public ObtenerEmpresas(Activity contex, ListView lview) {
			mListView = lview;
			mContex = contex;
		}
		
		@Override
		protected String doInBackground(String... args) {				
				JsonOfertas jParser = new JsonOfertas();
	    		// The current user's id from MainActivity is appended as the idusuario query
	    		// parameter.
	    		String ofertas= jParser.getJSONFromUrl(url_base+"/mobile/services/seguimiento/get_empresas_seguimiento.php?idusuario="+((MainActivity)mContex).usuario.getId());		
	    		return ofertas;
		}
	 
		@Override
		protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (getActivity() == null) {
					return; // el usuario ya dejó la pantalla
				}
				try {
					// A null or malformed reply is caught, which leaves the list with whatever
					// entries were parsed before the error, or empty.
					JSONArray ofertas = new JSONArray(result);
					for (int i = 0; i < ofertas.length(); i++) {
						JSONObject c = ofertas.getJSONObject(i);		
						Empresa emp = new Empresa();
						emp.setId(c.getInt("id"));
						emp.setNombre(c.getString("nombre"));
						emp.setPin(c.getString("pin"));
						empresas_seguidas.add(emp);
					}
				}catch (JSONException | NullPointerException e) {
					e.printStackTrace();
				}
				// The adapter is set even when the list is empty, which clears any earlier
				// contents of the list view.
				mListView.setAdapter(new SeguirAdapter(mContex, empresas_seguidas));			
				// With at least one company, the list and the "con" scan button are shown;
				// otherwise the "sin" pair is shown and the list is hidden.
				if(empresas_seguidas.size()>0){
					nombre_sigues.setVisibility(View.VISIBLE);	
					listaempresas.setVisibility(View.VISIBLE);
					leer_qr_sin.setVisibility(View.GONE);
					texto_leer_qr_sin.setVisibility(View.GONE);
					leer_qr_con.setVisibility(View.VISIBLE);
					texto_leer_qr_con.setVisibility(View.VISIBLE);
					leer_qr_con.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) { 
							if (isCameraAvailable()) {
								// Both branches start the same scanner through the activity with
								// request code 1.
								Intent intent = new Intent(getActivity(), ZBarScannerActivity.class);
								getActivity().startActivityForResult(intent, 1);
						    }
						}
					});
				}else
				{	
					nombre_sigues.setVisibility(View.GONE);
					listaempresas.setVisibility(View.GONE);
					leer_qr_sin.setVisibility(View.VISIBLE);
					texto_leer_qr_sin.setVisibility(View.VISIBLE);
					leer_qr_con.setVisibility(View.GONE);
					texto_leer_qr_con.setVisibility(View.GONE);
					leer_qr_sin.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) { 
							if (isCameraAvailable()) {
								Intent intent = new Intent(getActivity(), ZBarScannerActivity.class);
								getActivity().startActivityForResult(intent, 1);
						    }
						}
					});
				}
				((MainActivity)getActivity()).ringProgressDialog.dismiss();									
		}
	}

}
