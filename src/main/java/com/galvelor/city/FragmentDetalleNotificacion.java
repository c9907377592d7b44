/*
 * Shows a notification passed in the fragment arguments: title, up to two texts, an optional image
 * and an action button. The image comes from the host activity's image cache or is downloaded by
 * DownloadImageNoti, which then caches it. The button either opens a web address or, for an offer,
 * builds url_oferta in its click handler and starts ObtenerOfertaNotificacion. That task reads
 * url_oferta in the background, parses the JSON into oferta_notificacion and replaces this
 * fragment with FragmentDetalleOferta. The code casts the host activity to MainActivity and uses
 * its cacheImagenes, ringProgressDialog and ofertaSeleccionada.
 */
package com.galvelor.city;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galvelor.R;
import com.galvelor.jsonparser.JsonOfertas;
import com.galvelor.models.DetalleOferta;
import com.galvelor.models.Empresa;
import com.galvelor.utilidades.Utilidades;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentDetalleNotificacion extends Fragment {
	public int id_notificacion;
	/**
	 * Reset to an empty DetalleOferta on every onCreateView; only a fully parsed server answer
	 * replaces it, and that value is then also handed to MainActivity.ofertaSeleccionada.
	 */
	public DetalleOferta oferta_notificacion;

	/**
	 * url_oferta is shared state: the offer button's click handler writes it before starting
	 * ObtenerOfertaNotificacion, whose doInBackground reads it.
	 */
	public String url, url_base, url_oferta;
	/**
	 * Checked once when the view is created; a click on the button later does not check
	 * connectivity again.
	 */
	boolean internet;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getActivity().setTitle("Detalles");
		// The diagonal in inches decides which layout to inflate, for example a 4.6 in phone gets
		// the normal layout and a 10 in tablet gets the xlarge one.
		Double pulgadas = getDiagonalInch(getActivity());

		// The arguments must be present and must hold Texto1Noti, Texto2Noti and ImagenNoti,
		// because their string values are called on directly and Bundle.getString gives null for a
		// missing key.
		Bundle bundle = this.getArguments();
		id_notificacion = bundle.getInt("IdNoti");
		oferta_notificacion = new DetalleOferta();

		final View view;
		// Both branches inflate the xlarge layout, so any diagonal of 6.5 in or more gets it.
		if (pulgadas < 9 && pulgadas >= 6.5) {
			view = inflater.inflate(R.layout.fragment_detalle_notificacion_xlarge, container, false);
		} else if (pulgadas >= 9) {
			view = inflater.inflate(R.layout.fragment_detalle_notificacion_xlarge,
					container, false);
		} else {
			view = inflater.inflate(R.layout.fragment_detalle_notificacion, container, false);
		}

		url_base = Utilidades.getUrlBase();
		internet = Utilidades.isOnline(getActivity());
		// Offline, only the warning dialog is shown; the view is still returned, but with its
		// layout defaults and no button listener.
		if (!internet) {
			DialogFragmentAviso dialogFragmentAviso = new DialogFragmentAviso();
			dialogFragmentAviso.setFragmenteNombre("¡Ups!");
			dialogFragmentAviso.setFragmentMensaje(Utilidades.messageNoConexion());
			dialogFragmentAviso.setIcono(R.drawable.ico_ko);
			dialogFragmentAviso.show(getFragmentManager(), "");
		} else {
			// Titulo de la notificacion de la notificación
			TextView titulo = (TextView)view.findViewById(R.id.tituloNoti);			
			titulo.setText(bundle.getString("TituloNoti"));

			// Texto primero de la notificación
			TextView texto1 = (TextView)view.findViewById(R.id.texto_uno_noti);
			// An empty first text is collapsed with GONE; the INVISIBLE call just before it is
			// overridden.
			if (!bundle.getString("Texto1Noti").equals("")) // Si no es vacío muestro texto1
				texto1.setText(bundle.getString("Texto1Noti"));
			else {
				texto1.setVisibility(View.INVISIBLE);
				texto1.setVisibility(View.GONE);
			}

			// Imagen de la notificación
			ProgressBar pb = (ProgressBar) view.findViewById(R.id.indicadorImagenCanjeo);
			ImageView iv = (ImageView) view.findViewById(R.id.imagenNoti);
			String ruta_imagen = bundle.getString("ImagenNoti");

			// The image is used only if the path contains ".png" anywhere, so "foto.png?v=2"
			// qualifies, while "foto.jpg" hides both the image and its spinner.
			if (!ruta_imagen.contains(".png")) {
				pb.setVisibility(View.INVISIBLE);
				pb.setVisibility(View.GONE);
				iv.setVisibility(View.INVISIBLE);
				iv.setVisibility(View.GONE);
			} else {
				pb.setVisibility(View.INVISIBLE);

				// Seteo la imagen de la notificación (sino esta en cache la descargo)
				if (((MainActivity) getActivity()).cacheImagenes.obtenerImagen(bundle.getString("ImagenNoti")) != null) {
					iv.setImageBitmap(((MainActivity) getActivity()).cacheImagenes.obtenerImagen(bundle.getString("ImagenNoti")));
				} else {
					// The spinner is visible only while a download runs;
					// DownloadImageNoti.onPostExecute hides it again.
					pb.setVisibility(View.VISIBLE);
					new DownloadImageNoti(iv, pb, bundle
							.getString("ImagenNoti")).execute(bundle.getString("ImagenNoti"));
				}
			}
			// Texto segundo de la notificación
			TextView texto2 = (TextView)view.findViewById(R.id.texto_dos_noti);
			if (!bundle.getString("Texto2Noti").equals("")) // Si no es vacío muestro texto2
				texto2.setText(bundle.getString("Texto2Noti"));
			else {
				texto2.setVisibility(View.INVISIBLE);
				// The second text is collapsed by making it invisible with zero height, not by
				// GONE as the first text is.
				texto2.setHeight(0);				
			}

			// Obtengo los datos referentes al botón
			// 1-Desactivado (no hay botón )
			// 2-Estado -> Activado
			//		DetalleOferta
			//		DetalleEmpresa
			// 3-Destino -> url_destino
			int funcion_boton = bundle.getInt("BotonNoti"); 
			final String destino_boton =  bundle.getString("DestinoNoti"); 
			final int referencia_boton =  bundle.getInt("RefNoti");
			String texto_boton =  bundle.getString("TextoBotonNoti");

			Button boton = (Button) view.findViewById(R.id.bt_ver_contenido);
			// No hay botón
			if (funcion_boton == 1){
				boton.setVisibility(View.INVISIBLE);
				boton.setHeight(0);
			}
			// Embebido
			else if (funcion_boton == 2){
				boton.setText(texto_boton);
				boton.setOnClickListener(new View.OnClickListener() {			
					@Override
					public void onClick(View v) {
						// Cargo la oferta
						if (destino_boton.equals("DetalleOferta")){							
							// The field has to be set before execute, because the task takes no
							// URL parameter and reads url_oferta instead.
							url_oferta = url_base+"/mobile/services/ofertas/get_oferta_notificacion.php?idoferta="+referencia_boton;
							((MainActivity) getActivity()).ringProgressDialog = ProgressDialog.show(getActivity(), "Galvelor", "Cargando...", false);
							((MainActivity) getActivity()).ringProgressDialog.setContentView(R.layout.cargando_dialog);
							((MainActivity) getActivity()).ringProgressDialog.show();
							new ObtenerOfertaNotificacion(getActivity()).execute("");
						}
						// Destino empresa: sin acción
						else if (destino_boton.equals("DetalleEmpresa")){							
						}
					}
				});				
			}
			else if (funcion_boton == 3){
				boton.setText(texto_boton);
				boton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String url;
						if (!destino_boton.contains("http://") && !destino_boton.contains("https://")){
							url = "http://"+destino_boton;
						}
						else
							url = destino_boton;
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						startActivity(intent);
					}
				});
			}
		}
		return view;
	}
	
	/**
	 * Divides the pixel diagonal by densityDpi. For example, 1080x1920 at 480 dpi gives
	 * sqrt(1166400 + 3686400) = 2202.9 px, and 2202.9 / 480 = 4.59 in, which gets the normal
	 * layout.
	 */
	public Double getDiagonalInch(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();

		WindowManager wm = (WindowManager) activity.getSystemService(Activity.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);

		int measuredwidth = dm.widthPixels;
		int measuredheight = dm.heightPixels;

		double diagonal = Math.sqrt(measuredwidth * measuredwidth + measuredheight
				* measuredheight);
		return diagonal / dm.densityDpi;
	}

	/**
	 * Keeps the image path separately as the cache key, because onPostExecute only receives the
	 * bitmap.
	 */
	private class DownloadImageNoti extends AsyncTask<String, Void, Bitmap> {
		ImageView bmImage;
		ProgressBar pb;
		String urlImagen;

		public DownloadImageNoti(ImageView bmImage, ProgressBar pb, String urlImagen) {
			this.bmImage = bmImage;
			this.pb = pb;
			this.urlImagen = urlImagen;
		}
		@Override
		protected Bitmap doInBackground(String... urls) {
			// Only the first argument is used; the caller passes the same path as urlImagen.
			String urldisplay = urls[0];
			Bitmap imagen = null;
			try {
				InputStream in = new URL(urldisplay).openStream();
				try {
					imagen = BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
			} catch (Exception e) {
				// toString(), since getMessage() can be null and Log.e throws on a null message.
				Log.e("Error", e.toString());
				e.printStackTrace();
			}
			// Null when opening or decoding the stream fails, and onPostExecute still runs with
			// that value.
			return imagen;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// The task can finish after the fragment is detached; this return avoids the
			// MainActivity cast on a null activity.
			if (getActivity() == null) {
				return; // el usuario ya dejó la pantalla
			}
			bmImage.setImageBitmap(result);
			// Guardar imagen en cache
			((MainActivity) getActivity()).cacheImagenes.insertarImagen(urlImagen, result);
			pb.setVisibility(View.GONE);
		}
	}

	/**
	 * The string passed to execute is ignored; the offer address comes from the outer url_oferta
	 * field.
	 */
	private class ObtenerOfertaNotificacion extends AsyncTask<String, String, String> {
		Activity mContex;

		public ObtenerOfertaNotificacion(Activity contex) {
			super();
			mContex = contex;
		}
		@Override
		protected String doInBackground(String... params) {
			JsonOfertas jParser = new JsonOfertas();
			String oferta = jParser.getJSONFromUrl(url_oferta);
			// The service can answer with the literal text "null", with or without a trailing
			// newline; both become null so onPostExecute shows the not-available dialog, as it
			// does for a null from a failed getJSONFromUrl.
			if ("null".equals(oferta) || "null\n".equals(oferta) ) {
				oferta = null;
			} 
			return oferta; 
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Returning here when detached keeps getActivity and getFragmentManager from being
			// used without a host.
			if (getActivity() == null) {
				return; // el usuario ya dejó la pantalla
			}
			if(result != null) {
				try {
					// Only the first element of the returned array is read; an empty array throws
					// JSONException, and the handler below shows the not-available dialog.
					JSONObject c = new JSONArray(result).getJSONObject(0);
					DetalleOferta d = new DetalleOferta();
					// getString, getInt and getDouble throw JSONException for a missing key or a
					// value that cannot be converted, so any absent field ends the parse in the
					// catch below.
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
					// Empresa
					JSONObject empresa = c.getJSONObject("empresa");
					Empresa e = new Empresa();
					e.setNombre(empresa.getString("nombre"));
					e.setEmail(empresa.getString("email"));
					e.setTelefono(empresa.getString("telefono"));
					e.setDir_web(empresa.getString("web"));
					e.setDirecion(empresa.getString("direccion"));
					e.setId(empresa.getInt("id"));
					d.setEmpresa(e);
					// The field is replaced only when every key parsed.
					oferta_notificacion = d;
				} catch (JSONException e) {
					e.printStackTrace();
					// Sin una oferta completa se avisa como cuando no hay oferta
					onPostExecute(null);
					return;
				}

				// Actualizo el fragment
				// Seteo la oferta seleccionada
				Fragment newFragment = new FragmentDetalleOferta();
				Bundle bundle = new Bundle();
				bundle.putString("caducidad", oferta_notificacion.getCaducidad());
				bundle.putString("condiciones", oferta_notificacion.getCondiciones());
				bundle.putString("descripcion", oferta_notificacion.getDescripcion());
				bundle.putInt("descuento", oferta_notificacion.getDescuento());
				bundle.putInt("id", oferta_notificacion.getId());
				bundle.putString("imagen", oferta_notificacion.getImagen());
				bundle.putString("precioahora", oferta_notificacion.getPrecioahora());
				bundle.putString("precioantes", oferta_notificacion.getPrecioantes());
				bundle.putString("titulo", oferta_notificacion.getTitulo());
				bundle.putInt("unidades", oferta_notificacion.getUnidades());
				bundle.putString("nombreEmpresa", oferta_notificacion.getEmpresa().getNombre());
				bundle.putString("emailEmpresa", oferta_notificacion.getEmpresa().getEmail());
				bundle.putString("telefonoEmpresa", oferta_notificacion.getEmpresa().getTelefono());
				bundle.putString("webEmpresa", oferta_notificacion.getEmpresa().getDir_web());
				bundle.putString("direccionEmpresa", oferta_notificacion.getEmpresa().getDirecion());
				bundle.putDouble("latitud", oferta_notificacion.getLatitud());
				bundle.putDouble("longitud", oferta_notificacion.getLongitud());
				newFragment.setArguments(bundle);

				((MainActivity) getActivity()).ofertaSeleccionada = oferta_notificacion;	

				FragmentTransaction ft = getFragmentManager().beginTransaction();	
				ft.replace(R.id.content_frame, newFragment , "Oferta Notificacion");
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				// commitAllowingStateLoss lets the replacement go through even if the activity has
				// already saved its state by the time this asynchronous result arrives. In that
				// case the transaction is not part of the saved state.
				ft.commitAllowingStateLoss();
				
				
				((MainActivity) getActivity()).ringProgressDialog.dismiss();         

			}
			else {
				((MainActivity) getActivity()).ringProgressDialog.dismiss();         
				DialogFragmentAviso dialogFragmentAviso = new DialogFragmentAviso();
				dialogFragmentAviso.setFragmenteNombre("¡Ups!");
				dialogFragmentAviso.setFragmentMensaje("Lo sentimos, la oferta no está disponible");
				dialogFragmentAviso.setIcono(R.drawable.ico_ko);
				dialogFragmentAviso.show(getFragmentManager(), "");

			}
		}

	}
}
