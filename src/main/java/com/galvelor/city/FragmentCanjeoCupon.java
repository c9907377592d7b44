/*
 * Shows one coupon's details from the fragment's arguments and lets the user redeem it.
 * onCreateView picks a layout from the offer type and from the screen diagonal given by
 * getDiagonalInch. When offline it only shows a no-connection notice. Otherwise it fills the text
 * fields and builds the redemption request into the url field. Type 3 offers show an image, taken
 * from the activity's image cache or fetched by DownloadImageCanjeo, which then stores it there.
 * Other types get a button that asks for a PIN and, on a match, starts CanjearCupon, which reads
 * the url field and reports the server's answer.
 */
package com.galvelor.city;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvelor.R;
import com.galvelor.jsonparser.JsonOfertas;
import com.galvelor.utilidades.Utilidades;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentCanjeoCupon extends Fragment{
	boolean internet;
	public ImageView image_boton_canjear;
	public Button bc;
	public String url;
	public String url_base;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getActivity().setTitle("Canjear cupón");
		View view=null;
		Double pulgadas=getDiagonalInch(this.getActivity());
		Bundle bundle = this.getArguments();
		
		/*Tipo Oferta: 1=Cupon Normal, 3=Imagen*/
		int tipo_oferta=bundle.getInt("TipoOferta");
		// Type 1 and any unknown type use the standard coupon layout. Type 3 uses the extra-large
		// image layout from 6.5 inches up (both of those branches inflate the same layout) and the
		// plain image layout below that. For example, a phone measuring about 4.6 inches gets
		// fragment_canjeo_cupon_nocupon.
		if (tipo_oferta==1){
			view=inflater.inflate(R.layout.fragment_canjeo_cupon, container, false);
		}else if (tipo_oferta==3){
			if (pulgadas<9.0 && pulgadas>=6.5){
				view=inflater.inflate(R.layout.fragment_canjeo_cupon_nocupon_xlarge, container, false);
			}else if (pulgadas>=9.0){
				view=inflater.inflate(R.layout.fragment_canjeo_cupon_nocupon_xlarge, container, false);	
			}else{
				view=inflater.inflate(R.layout.fragment_canjeo_cupon_nocupon, container, false);
			}
		}else{
			//Por defecto cupon normal
			view=inflater.inflate(R.layout.fragment_canjeo_cupon, container, false);
		}
		
		url_base=Utilidades.getUrlBase();
		
		internet=Utilidades.isOnline(getActivity());
	    // When offline, the inflated layout is still returned, but none of its fields are filled
	    // and no listener is attached.
	    if (!internet){
			DialogFragmentAviso fragment1 = new DialogFragmentAviso();
			fragment1.setFragmenteNombre("¡Ups!");
			fragment1.setFragmentMensaje(Utilidades.messageNoConexion());
			fragment1.setIcono(R.drawable.ico_ko);
			fragment1.show(getFragmentManager(), "");
		}else{
			// The url is set only in the online branch. It stays on the fragment so CanjearCupon
			// can read it later, and the redeem listener that leads there is attached only in this
			// same branch.
			url=url_base+"/mobile/services/cupones/canjear-cupones.php?idUsuario="+((MainActivity)getActivity()).usuario.getId()+
					"&idCupon="+bundle.getInt("IdCupon");
						
			TextView titulo=(TextView)view.findViewById(R.id.tituloCanjeo);
			titulo.setText(bundle.getString("TituloCupon"));
			
			TextView nombre_empresa=(TextView)view.findViewById(R.id.nombre_empresa);
			nombre_empresa.setText(bundle.getString("NombreEmpresa"));
			
			TextView antes=(TextView)view.findViewById(R.id.tv_precio_inicial_canjeo);
			String precio_antes=bundle.getString("PAntesCupon");
			
			TextView texto_antes=(TextView)view.findViewById(R.id.tv_descuentocanjeo);
			// The arguments must carry PAntesCupon, because equals is called on it directly. An
			// empty value or the literal "0€" hides both the old price and its label, and the
			// width is also forced to 0 so it takes no space.
			if (precio_antes.equals("") || precio_antes.equals("0€")){
				antes.setVisibility(View.GONE);
				antes.setWidth(0);
				texto_antes.setVisibility(View.GONE);
			}else{
				
				antes.setText(precio_antes);
				
				//Para tachar el precio
				antes.setPaintFlags(antes.getPaintFlags() | 
						Paint.STRIKE_THRU_TEXT_FLAG);
			}
			
			
			
			TextView ahora=(TextView)view.findViewById(R.id.tv_precio_final_canjeo);
			ahora.setText(bundle.getString("PAhoraCupon"));
			
			TextView desde=(TextView)view.findViewById(R.id.valor_disponible);
			desde.setText(bundle.getString("GeneradoCupon"));
			
			TextView hasta=(TextView)view.findViewById(R.id.valor_disponiblehasta);
			hasta.setText(bundle.getString("CaducidadCupon"));
			
			TextView descripcion=(TextView)view.findViewById(R.id.descripcionCupon);
			String incluye_cupon=bundle.getString("IncluyeCupon");
			RelativeLayout que_incluye=(RelativeLayout)view.findViewById(R.id.incluye_layout);
			// An empty description hides the whole container, title included, rather than leaving
			// an empty text. The conditions block below follows the same rule.
			if (incluye_cupon.equals("")){
				que_incluye.setVisibility(View.GONE);
			}else{
				descripcion.setText(incluye_cupon);
				que_incluye.setVisibility(View.VISIBLE);
			}
			
			TextView condiciones=(TextView)view.findViewById(R.id.condicionesCupon);
			String condiciones_cupon=bundle.getString("CondicionesCupon");
			RelativeLayout que_condiciones=(RelativeLayout)view.findViewById(R.id.condiciones_layout);
			if (condiciones_cupon.equals("")){
				que_condiciones.setVisibility(View.GONE);
			}else{
				condiciones.setText(condiciones_cupon);
				que_condiciones.setVisibility(View.VISIBLE);
			}
			
			
			
			TextView usuario=(TextView)view.findViewById(R.id.valor_usuario);
			usuario.setText(((MainActivity)getActivity()).usuario.getNombre()+" "+
					((MainActivity)getActivity()).usuario.getApellidos());
			
			
			if (tipo_oferta==3){
				//Cupones sin cupón, estilo imagen
				ProgressBar pb=(ProgressBar)view.findViewById(R.id.indicadorImagenCanjeo);
				ImageView iv=(ImageView)view.findViewById(R.id.imagenCanjeo);
				
				//Ocultamos el pb al iniciar
				pb.setVisibility(ProgressBar.INVISIBLE);
				
				//Comprobamos si disponemos de la imagen en cache
				if (((MainActivity)getActivity()).cacheImagenes.obtenerImagen(bundle.getString("ImagenCupon"))!=null){
					iv.setImageBitmap(((MainActivity)getActivity()).cacheImagenes.obtenerImagen(bundle.getString("ImagenCupon")));
				}else{
					// The progress bar is visible only while a download runs, and the task's
					// onPostExecute hides it again.
					pb.setVisibility(ProgressBar.VISIBLE);
					new DownloadImageCanjeo(iv, pb, bundle.getString("ImagenCupon")).execute(bundle.getString("ImagenCupon"));
				}
			}else{
				//Resto de tipos de cupón
				
				final String pin_empresa = bundle.getString("pin");
				// A Caducado value of 1 selects the expired image. Any other value allows
				// redemption.
				final int isCaducado = bundle.getInt("Caducado");
				

				
				image_boton_canjear=(ImageView)view.findViewById(R.id.image_cupon);
				image_boton_canjear.setBackgroundResource(R.drawable.canjear);
				// Zero in EstadoCupon leads to either the expired image or the PIN flow, depending
				// on Caducado. Any other value shows the redeemed image with a listener that does
				// nothing.
				if(bundle.getInt("EstadoCupon")==0){
					if(isCaducado==1){
						image_boton_canjear.setBackgroundResource(R.drawable.mensaje_caducado);						
						// The empty listener replaces any earlier one, so tapping the expired
						// image has no effect.
						image_boton_canjear.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								
								
							}
						});
					}else{
						image_boton_canjear.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								//Primero pedimos el pin de la empresa para canjear el cupón
								AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

    							final EditText input= new EditText(getActivity());
    							input.setBackgroundResource(R.drawable.textfield_borde_registro_on_white);
								// Restricts the soft keyboard to digits for the PIN.
								input.setInputType(InputType.TYPE_CLASS_NUMBER);
								alertDialogBuilder.setView(input);
								alertDialogBuilder.setTitle("Canjeo cupón");
								alertDialogBuilder.setIcon(R.drawable.ic_movil_menu);
								alertDialogBuilder
									.setMessage("Introduce el Pin que te proporcionará la empresa:")
									.setPositiveButton("Validar",new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,int id) {
											String texto_introducido=input.getText().toString().trim();
											
											// The trimmed input must equal the pin argument
											// exactly, and an empty input is always rejected. For
											// example, with pin "1234", the input " 1234 " passes
											// after trimming, while "123" shows the error notice.
											if(texto_introducido.equals("") || !texto_introducido.equals(pin_empresa)){
												dialog.cancel();
												DialogFragmentAviso fragment1 = new DialogFragmentAviso();
												fragment1.setFragmenteNombre("¡Ups!");
												fragment1.setFragmentMensaje("¡Pin incorrecto! Inténtalo de nuevo");
												fragment1.setIcono(R.drawable.ico_ko);
												fragment1.show(FragmentCanjeoCupon.this.getFragmentManager(), "");

											}else{
												// The progress dialog is kept in the activity's
												// canjeando field so CanjearCupon.onPostExecute can
												// dismiss it once the server answers.
												dialog.cancel();
												
												((MainActivity)getActivity()).canjeando=ProgressDialog.show(getActivity(), "Galvelor", "Canjeando cupón...", false);
												((MainActivity)getActivity()).canjeando.setContentView(R.layout.canjeando_dialog);
												((MainActivity)getActivity()).canjeando.show();
												
												//Canjeamos el cupón
												new
												FragmentCanjeoCupon.CanjearCupon(getActivity()).execute("");
											}
										}
									  })
									.setNegativeButton("Cancelar",
									  new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,int id) {
											dialog.cancel();
										}
									  });
								// create alert dialog
								AlertDialog alertDialog = alertDialogBuilder.create();
									 
								    // show it
								alertDialog.show();
								
							}
						});
					}
				}else{
					image_boton_canjear.setBackgroundResource(R.drawable.texto_canjeado);

					image_boton_canjear.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
						}
					});
					
					
				}
				
			}
			
			
		}
		
		
		return view;
	}
	
	/**
	 * Divides the pixel diagonal by the screen's densityDpi. For example, 1080x1920 at 480 dpi
	 * gives sqrt(1080²+1920²) ≈ 2202.9 pixels, and 2202.9 / 480 ≈ 4.59 inches, which is below the
	 * 6.5 threshold used in onCreateView.
	 */
	public Double getDiagonalInch(Activity activity) {

    DisplayMetrics metrics = new DisplayMetrics();
    WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
    wm.getDefaultDisplay().getMetrics(metrics);
    int measuredwidth = metrics.widthPixels;
    int measuredheight = metrics.heightPixels;

    // compute the diagonal
    double diagonal = Math.sqrt(measuredwidth * measuredwidth + measuredheight * measuredheight);

    // measure density in DPI
    double density = metrics.densityDpi;

    // compute inches
    double inches = diagonal / density;
    return inches;
  }
	
	//Clase para cargar la imagen del cupón en un hilo secundario
	private class DownloadImageCanjeo extends AsyncTask<String, Void, Bitmap> {
	    ImageView bmImage;
	    ProgressBar pb;
	    String urlImagen;

	    public DownloadImageCanjeo(ImageView bmImage, ProgressBar pb, String urlImagen) {
	        this.bmImage = bmImage;
	        this.pb=pb;
	        this.urlImagen=urlImagen;
	    }

	    /**
	     * Only the first URL is used. The stream is closed in the finally block even when decoding
	     * fails, and any exception is logged, leaving the result null.
	     */
	    protected Bitmap doInBackground(String... urls) {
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
	            Log.e("Error", e.toString());
	            e.printStackTrace();
	        }
	        return imagen;
	    }

	    protected void onPostExecute(Bitmap result) {
	        if (getActivity() == null) {
	            return; // el usuario ya dejó la pantalla
	        }
	        // The bitmap is stored under the URL given to the constructor, matching the key that
	        // onCreateView looks up.
	        bmImage.setImageBitmap(result);
	        
	        ((MainActivity)getActivity()).cacheImagenes.insertarImagen(this.urlImagen, result);
	        pb.setVisibility(ProgressBar.GONE);
	    }
	}
	
	//Clase para canjear el cupón
	private class CanjearCupon extends AsyncTask<String, String, String> {
		Activity mContex;
		public CanjearCupon(Activity contex) {
			mContex = contex;

		}

		/**
		 * The argument passed to execute is ignored. The request goes to the enclosing fragment's
		 * url field, which is read when the task runs.
		 */
		protected String doInBackground(String... args) {
			String ofertas;
			JsonOfertas jParser = new JsonOfertas();
			
			ofertas=jParser.getJSONFromUrl(FragmentCanjeoCupon.this.url);
			
			return ofertas;

		}

		protected void onPostExecute(String ofertas) {
			super.onPostExecute(ofertas);
			if (getActivity() == null) {
				return; // el usuario ya dejó la pantalla
			}

						/*
						 * Parsear el JSON
						 */
						String resultado="";
						// A JSONException or NullPointerException while parsing is caught and
						// leaves resultado empty, so the user gets the retry message.
						try {
							JSONObject jArray = new JSONObject(ofertas);
							
								resultado=jArray.getString("Mensaje");
							
						}catch (JSONException | NullPointerException e) {
							e.printStackTrace();
						}
						
						String sms="";
						((MainActivity)getActivity()).canjeando.dismiss();
						DialogFragmentAviso fragment1 = new DialogFragmentAviso();
						// Matching is exact and case-sensitive. Only "Ok" disables the button, by
						// swapping in the redeemed image and an empty listener. "Caducado" and any
						// other answer only change the message.
						if (resultado.equals("Ok")){
							sms="¡Cupón canjeado!";
							//Desactivamos el botón
							image_boton_canjear.setBackgroundResource(R.drawable.texto_canjeado);
							image_boton_canjear.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									
								}
							});
							
						}else if(resultado.equals("Caducado")){
							sms="El cupón ha caducado";
						}else{
							sms="Intenta canjear más tarde el cupón";
						}
						
						
						fragment1.setFragmenteNombre("Galvelor");
						fragment1.setFragmentMensaje(sms);
						fragment1.show(getFragmentManager(), "");
			
		}
		
	}
	

}
