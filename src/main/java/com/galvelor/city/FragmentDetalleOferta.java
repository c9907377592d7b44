/*
 * Shows the detail screen of one offer from values in the fragment's argument bundle, and lets a
 * registered user acquire a coupon for it. onCreateView picks a layout by the screen diagonal that
 * getDiagonalInch computes, fills the views and wires the buttons. The image comes from the
 * activity's image cache, or is fetched by DownloadImage, which then stores it there. Both acquire
 * buttons share one path: check connectivity, send unregistered users to FragmentIdentificar,
 * otherwise show the activity's progress dialog and run AdquirirCupon against the url built in
 * onCreateView. The host must be MainActivity, whose usuario, cacheImagenes and guardando fields
 * this fragment reads and writes.
 */
package com.galvelor.city;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galvelor.R;
import com.galvelor.jsonparser.JsonOfertas;
import com.galvelor.utilidades.Utilidades;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentDetalleOferta extends Fragment {

	public String url_base;
	/**
	 * Built in onCreateView only when the device is online, and read later by AdquirirCupon in the
	 * background; it stays null when the screen opens offline.
	 */
	public String url;
	/**
	 * Set when the view is created and set again by each button click, so every action acts on the
	 * current connectivity.
	 */
	boolean internet;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getActivity().setTitle("Detalles");
		
		View view;
		
		// Computed before inflating because the layout choice depends on it; a 1080x1920 screen at
		// 480 dpi gives about 4.59 inches and so the phone layout.
		Double pulgadas = this.getDiagonalInch(getActivity());
		
		// 6.5 inches and above, in either branch, get the xlarge layout; below that, the phone one.
		if(pulgadas < 9 && pulgadas >= 6.5 ){
			view = inflater.inflate(R.layout.fragment_detalle_oferta_xlarge,
					container, false);
		}else if(pulgadas >= 9){
			view = inflater.inflate(R.layout.fragment_detalle_oferta_xlarge,
					container, false);
		}else{
			
			view = inflater.inflate(R.layout.fragment_detalle_oferta,
					container, false);
		}

		url_base = Utilidades.getUrlBase();
		internet = Utilidades.isOnline(getActivity());

		// Offline, only the warning dialog is shown and the inflated layout is returned with none
		// of its views filled or wired.
		if (!internet) {
			DialogFragmentAviso dFragment1 = new DialogFragmentAviso();
			dFragment1.setFragmenteNombre("¡Ups!");
			dFragment1.setFragmentMensaje(Utilidades.messageNoConexion());
			dFragment1.setIcono(R.drawable.ico_ko);
			dFragment1.show(getFragmentManager(), "");

		} else {
			final Bundle bundle = getArguments();

		     // For example, user id 5 and offer id 12 give url_base +
		     // "/mobile/services/cupones/adquirir-cupones.php?idUsuario=5&idOferta=12".
		     url = this.url_base
					+ "/mobile/services/cupones/adquirir-cupones.php?idUsuario="
					+ ((MainActivity) getActivity()).usuario.getId() + "&idOferta="
					+ bundle.getInt("id");

			TextView titulo = (TextView) view
					.findViewById(R.id.detalleTituloOferta);
			titulo.setText(bundle.getString("titulo"));

			TextView unidades = (TextView) view
					.findViewById(R.id.detalleNumeroUnidades);
			unidades.setText("¡Sólo " + bundle.getInt("unidades")
					+ " disponibles!");

			TextView antes = (TextView) view.findViewById(R.id.tv_precioantes3);

			String precio_inicial = bundle.getString("precioantes");

			// An empty string or "0€" means there is no previous price; the view is hidden and its
			// width set to 0 so it takes no room, since INVISIBLE alone keeps its space.
			if (precio_inicial.equals("") || precio_inicial.equals("0€")) {
				antes.setVisibility(View.INVISIBLE);
				antes.setWidth(0);
			} else {
				antes.setText(precio_inicial);
				// OR-ing the flag adds the strike-through while keeping whatever paint flags the
				// view already has.
				antes.setPaintFlags(antes.getPaintFlags()
						| Paint.STRIKE_THRU_TEXT_FLAG);
			}

			TextView ahora = (TextView) view
					.findViewById(R.id.tv_precioahora3);
			ahora.setText(bundle.getString("precioahora"));

			int tipo_oferta = bundle.getInt("tipo");

			TextView caducidad = (TextView) view.findViewById(R.id.tc_caducidad);

			// Only type 2 differs: it shows a fixed delivery note instead of the expiry value;
			// types 1, 3 and any other number show "caducidad" from the bundle.
			switch (tipo_oferta) {
			case 1:

				caducidad.setText(bundle.getString("caducidad"));

				break;

			case 2:

				caducidad.setText("Envío por email");
				break;

			case 3:

				caducidad.setText(bundle.getString("caducidad"));
				break;

			default:

				caducidad.setText(bundle.getString("caducidad"));
				break;

			}

			TextView descripcion = (TextView) view
					.findViewById(R.id.detalleDescripcion);
			descripcion.setText(bundle.getString("descripcion"));

			TextView condiciones = (TextView) view
					.findViewById(R.id.detalleCondiciones);
			condiciones.setText(bundle.getString("condiciones"));

			// PRECIOS TABLET

			TextView antes2 = (TextView) view.findViewById(R.id.tv_antes_dos);

			// The second price pair reads the same key, but with no previous price it shows the
			// label "Promo:" instead of hiding the view.
			String precio_inicial2 = bundle.getString("precioantes");

			if (precio_inicial2.equals("") || precio_inicial2.equals("0€")) {
				antes2.setText("Promo:");
			} else {
				antes2.setText(precio_inicial2);
				antes2.setPaintFlags(antes2.getPaintFlags()
						| Paint.STRIKE_THRU_TEXT_FLAG);
			}

			TextView ahora2 = (TextView) view.findViewById(R.id.tv_ahora_dos);
			ahora2.setText(bundle.getString("precioahora"));

			// FIN PRECIOS TABLET

			TextView nombreEmpresa = (TextView) view
					.findViewById(R.id.nombreEmpesaDetalle);
			nombreEmpresa.setText(bundle.getString("nombreEmpresa"));

			TextView direccionEmpresa = (TextView) view
					.findViewById(R.id.direccionEmpresaDetalle);
			direccionEmpresa.setText(bundle.getString("direccionEmpresa"));

			TextView telefonoEmpresa = (TextView) view
					.findViewById(R.id.telefonoEmpresaDetalle);
			TextView labelTelefono = (TextView) view
					.findViewById(R.id.textView13);

			String telefono = bundle.getString("telefonoEmpresa");

			// A phone value of "0" hides both the label and the number, and zero heights collapse
			// the space they would keep.
			if (telefono.equals("0")) {
				labelTelefono.setVisibility(View.INVISIBLE);
				telefonoEmpresa.setVisibility(View.INVISIBLE);
				labelTelefono.setHeight(0);
				telefonoEmpresa.setHeight(0);
			} else {
				telefonoEmpresa.setText(telefono);
			}

			TextView emailEmpresa = (TextView) view
					.findViewById(R.id.correoEmpresaDetalle);
			TextView nombreEmailEmpresa = (TextView) view
					.findViewById(R.id.textView15);

			String email = bundle.getString("emailEmpresa");

			// An empty email hides the label and the value the same way as a missing phone.
			if (email.equals("")) {
				emailEmpresa.setVisibility(View.INVISIBLE);
				nombreEmailEmpresa.setVisibility(View.INVISIBLE);
				emailEmpresa.setHeight(0);
				nombreEmailEmpresa.setHeight(0);
			} else {
				emailEmpresa.setText(bundle.getString("emailEmpresa"));
			}

			TextView webEmpresa = (TextView) view
					.findViewById(R.id.webEmpresaDetalle);

			final String web = bundle.getString("webEmpresa");
			webEmpresa.setText(web);

			// The text is always shown, but it only becomes clickable when it is not empty.
			if (!(web.equals(""))) {
				webEmpresa.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String url;
						if (!web.contains("http://") && !web.contains("https://")) {
							url = "http://" + web;
						} else {
							url = web;
						}
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(url));
						startActivity(i);
					}
				});
			}

			ImageView iv = (ImageView) view.findViewById(R.id.detalleImagen);
			ProgressBar pb = (ProgressBar) view
					.findViewById(R.id.progressBarDetalle);
			// The bar starts hidden and is only shown when a download actually starts.
			pb.setVisibility(View.INVISIBLE);

			
			// The cache is keyed by the image URL; on a hit the bitmap is set straight away and no
			// task runs.
			if(((MainActivity)getActivity()).cacheImagenes.obtenerImagen(bundle.getString("imagen")) != null){
				
				iv.setImageBitmap(((MainActivity)getActivity()).cacheImagenes.obtenerImagen(bundle.getString("imagen")));
				
			}else{
			
			// The URL goes both to the constructor, as the cache key used after the download, and
			// to execute, as the address to fetch.
			new DownloadImage(iv,pb,bundle.getString("imagen")).execute(bundle.getString("imagen"));
			
			pb.setVisibility(View.VISIBLE);
			
			}
			
			// The units message is shown only for 1 to 9 units: 5 shows it, while 0 or 10 and
			// above keep it hidden.
			unidades.setVisibility(View.INVISIBLE);

			if (bundle.getInt("unidades") > 0) {
				if (bundle.getInt("unidades") < 10) {
					unidades.setVisibility(View.VISIBLE);
				}
			}

			Button b1 = (Button) view.findViewById(R.id.bt_adquirir_cupon1);
			Button b2 = (Button) view.findViewById(R.id.bt_adquirir_cupo2);

			b1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Connectivity is checked again at click time, because it may have changed
					// since the view was created.
					internet = Utilidades.isOnline(getActivity());
					if (!internet) {
						DialogFragmentAviso dFragment1 = new DialogFragmentAviso();
						dFragment1.setFragmenteNombre("¡Ups!");
						dFragment1
								.setFragmentMensaje(Utilidades.messageNoConexion());
						dFragment1.setIcono(R.drawable.ico_ko);
						dFragment1.show(getFragmentManager(), "");
					} else {
						// A registered value of "No" replaces the content frame with
						// FragmentIdentificar under the tag "Identificar" instead of requesting
						// the coupon.
						if (((MainActivity) getActivity()).usuario.getValor_registrado()
								.equals("No")) {
							FragmentManager fragmentManager = getFragmentManager();
							fragmentManager
									.beginTransaction()
									.replace(R.id.content_frame,
											new FragmentIdentificar(),
											"Identificar")
									.commit();
						} else {
							((MainActivity)getActivity()).guardando = ProgressDialog.show(getActivity(), "Galvelor",
									"Buscando ofertas...", false);
							((MainActivity)getActivity()).guardando.setContentView(R.layout.guardando_dialog);
							((MainActivity)getActivity()).guardando.show();
							
							// The dialog is stored on MainActivity before the task starts so that
							// AdquirirCupon.onPostExecute can dismiss it.
							new AdquirirCupon(getActivity()).execute("");
						}
					}
				}
			});

			// Same steps as the first acquire button, so a change to one handler should be
			// mirrored in the other.
			b2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {				
					
					internet = Utilidades.isOnline(getActivity());
					if (!internet) {
						DialogFragmentAviso dFragment1 = new DialogFragmentAviso();
						dFragment1.setFragmenteNombre("¡Ups!");
						dFragment1
								.setFragmentMensaje(Utilidades.messageNoConexion());
						dFragment1.setIcono(R.drawable.ico_ko);
						dFragment1.show(getFragmentManager(), "");
					} else {
						if (((MainActivity) getActivity()).usuario.getValor_registrado()
								.equals("No")) {
							FragmentManager fragmentManager = getFragmentManager();
							fragmentManager
									.beginTransaction()
									.replace(R.id.content_frame,
											new FragmentIdentificar(),
											"Identificar")
									.commit();
						} else {
							((MainActivity)getActivity()).guardando = ProgressDialog.show(getActivity(), "Galvelor",
									"Buscando ofertas...", false);
							((MainActivity)getActivity()).guardando.setContentView(R.layout.guardando_dialog);
							((MainActivity)getActivity()).guardando.show();
							
							new AdquirirCupon(getActivity()).execute("");
						}
					}

				}
			});

			// Opens FragmentMap in the content frame with an open transition; no offer data is
			// passed to it from here.
			ImageView ver_mapa = (ImageView) view.findViewById(R.id.boton_ver_mapa);
			ver_mapa.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					internet = Utilidades.isOnline(getActivity());
					if (!internet) {
						DialogFragmentAviso dFragment1 = new DialogFragmentAviso();
						dFragment1.setFragmenteNombre("¡Ups!");
						dFragment1
								.setFragmentMensaje(Utilidades.messageNoConexion());
						dFragment1.setIcono(R.drawable.ico_ko);
						dFragment1.show(getFragmentManager(), "");
					} else {
						Fragment fragment = new FragmentMap();

						// Insertar el fragmento..

						FragmentTransaction ft = getFragmentManager()
								.beginTransaction();
						ft.replace(R.id.content_frame, fragment, "Mapa");
						ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
						ft.commit();
					}

				}
			});
			
			Button seguir = (Button) view.findViewById(R.id.botonCanjeo);
			Button noseguir = (Button) view.findViewById(R.id.button6);
			
			// Both buttons are always hidden on this screen.
			seguir.setVisibility(View.INVISIBLE);
			noseguir.setVisibility(View.INVISIBLE);
			
		}

		return view;
	}

	/**
	 * Fetches one image off the UI thread, shows it, caches it under the URL given to the
	 * constructor and hides the progress bar.
	 */
	private class DownloadImage extends AsyncTask<String, Void, Bitmap> {
		ImageView bmImage;
		ProgressBar pb;
		String urlImagen;

		public DownloadImage(ImageView bmImage, ProgressBar pb, String url) {
			this.bmImage = bmImage;
			this.pb = pb;
			this.urlImagen = url;
		}

		/**
		 * Returns null when opening or reading the URL throws, and the finally block closes the
		 * stream even when decoding fails.
		 */
		protected Bitmap doInBackground(String... urls) {
			String urldisplay = urls[0];
			Bitmap imagen = null;
			try {
				InputStream in = new java.net.URL(urldisplay).openStream();
				try {
					imagen = BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
			} catch (Exception e) {
				// toString(), since getMessage() may return null and Log.e throws on a null message.
				Log.e("Error", e.toString());
				e.printStackTrace();
			}
			return imagen;
		}

		protected void onPostExecute(Bitmap result) {
			// The fragment may have been detached during the download, and the MainActivity cast
			// below needs a live activity.
			if (getActivity() == null) {
				return; // el usuario ya dejó la pantalla
			}
			bmImage.setImageBitmap(result);
			
			((MainActivity)getActivity()).cacheImagenes.insertarImagen(this.urlImagen,result);
			
			// GONE, unlike INVISIBLE, also removes the bar's space from the layout.
			pb.setVisibility(View.GONE);
		}
	}

	/**
	 * Sends the acquire request in the background and, on the UI thread, dismisses the activity's
	 * progress dialog and shows the server's "Mensaje" text.
	 */
	private class AdquirirCupon extends AsyncTask<String, String, String> {

		Activity mContex;

		public AdquirirCupon(Activity contex) {
			mContex = contex;
		}

		protected String doInBackground(String... args) {

			JsonOfertas jParser = new JsonOfertas();

			// Reads the outer fragment's url when the task runs, so the url must have been built
			// in onCreateView before any click.
			String ofertas = jParser.getJSONFromUrl(FragmentDetalleOferta.this.url);
			return ofertas;
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (getActivity() == null) {
				return; // el usuario ya dejó la pantalla
			}
			
			// If the request fails, or the response is not JSON or has no "Mensaje" key, the
			// dialog shows an empty message.
			String resultado="";
			
			try {
				// A null result, when the request fails, makes this constructor throw
				// NullPointerException.
				JSONObject jRootObject = new JSONObject(result);
				resultado = jRootObject.getString("Mensaje");
			} catch (JSONException | NullPointerException e) {
				e.printStackTrace();
			}

			((MainActivity)getActivity()).guardando.dismiss();
			
			// Unlike the offline warning, this dialog gets no icon.
			DialogFragmentAviso dFragment1 = new DialogFragmentAviso();
			dFragment1.setFragmenteNombre("Galvelor");
			dFragment1.setFragmentMensaje(resultado);
			dFragment1.show(getFragmentManager(), "");

		}
	}
	
	/**
	 * Divides the pixel diagonal by densityDpi, the density bucket rather than the exact physical
	 * dpi, so the result is an estimate; 1080x1920 at 480 dpi gives sqrt(4852800) ≈ 2202.9 pixels,
	 * or about 4.59 inches.
	 */
	public Double getDiagonalInch( Activity activity ) {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);

		int measuredwidth = dm.widthPixels;
		int measuredheight = dm.heightPixels;

		double diagonalPixels = Math.sqrt((measuredwidth * measuredwidth) + (measuredheight * measuredheight));
		double diagonalInch = diagonalPixels / dm.densityDpi;

		return diagonalInch;
	}

}
