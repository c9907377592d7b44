/*
 * Registers a new account from four form fields: name, surname, email and password. The button
 * handler first checks connectivity, then non-empty fields, then email format and password length,
 * then asks the server whether the email is taken, and only then posts the user with an MD5 digest
 * of the password. On a positive id it shows a welcome dialog, swaps in FragmentPrincipal, and
 * copies the user into MainActivity's shared usuario, local store and drawer menu. The three
 * service helpers build their URLs from url_base, so they need onCreateView to have run first.
 */
package com.galvelor.city;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import com.galvelor.R;
import com.galvelor.adapters.LateralMenuAdapter;
import com.galvelor.models.UsuarioRegistrado;
import com.galvelor.utilidades.JSONParser;
import com.galvelor.utilidades.StringMD;
import com.galvelor.utilidades.Utilidades;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentRegistro extends Fragment{
	
	/**
	 * Server root read from Utilidades in onCreateView; getUsuario, checkIsMailInUse and
	 * saveUserInDB prepend it to their service paths.
	 */
	public String url_base;
	/**
	 * Result of the latest connectivity check, refreshed on every button press.
	 */
	boolean internet;

    public FragmentRegistro() {
        
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState)  {
		getActivity().setTitle("Registro");
		View view = inflater.inflate(R.layout.fragment_registro,container, false);
		url_base = Utilidades.getUrlBase();
		 // Each of the four fields gets the same listener, which swaps the border drawable between
		 // the on and off variants as focus enters or leaves.
		 final EditText ed1 = (EditText) view.findViewById(R.id.editText1);
		 ed1.setHintTextColor(Color.LTGRAY);
		// Asign a listener to detect the focus event
		ed1.setOnFocusChangeListener(new OnFocusChangeListener() {
		    @Override
		    public void onFocusChange(View v, boolean hasFocus) {
		            if (hasFocus)
		            {ed1.setBackgroundResource(R.drawable.textfield_borde_registro_on);}
		            else
		            {ed1.setBackgroundResource(R.drawable.textfield_borde_registro_off);}
		    }
		});
		    
		 final EditText ed2 = (EditText) view.findViewById(R.id.editText2);
		 ed2.setHintTextColor(Color.LTGRAY);
		// Asign a listener to detect the focus event
		ed2.setOnFocusChangeListener(new OnFocusChangeListener() {
		    @Override
		    public void onFocusChange(View v, boolean hasFocus) {
		            if (hasFocus)
		            {ed2.setBackgroundResource(R.drawable.textfield_borde_registro_on);}
		            else
		            {ed2.setBackgroundResource(R.drawable.textfield_borde_registro_off);}
		    }
		});
			    
		final EditText ed3 = (EditText) view.findViewById(R.id.editText3);
		ed3.setHintTextColor(Color.LTGRAY);
		 // Asign a listener to detect the focus event
		 ed3.setOnFocusChangeListener(new OnFocusChangeListener() {
		     @Override
		     public void onFocusChange(View v, boolean hasFocus) {
		            if (hasFocus)
		            {ed3.setBackgroundResource(R.drawable.textfield_borde_registro_on);}
		            else
		            {ed3.setBackgroundResource(R.drawable.textfield_borde_registro_off);}
		     }
		 });
				    
		final EditText ed4 = (EditText) view.findViewById(R.id.editText4);
		ed4.setHintTextColor(Color.LTGRAY);
		// Only the fourth field, read later as the password, has its typeface forced to the
		// default.
		ed4.setTypeface(Typeface.DEFAULT);
		// Asign a listener to detect the focus event
		ed4.setOnFocusChangeListener(new OnFocusChangeListener() {
			 @Override
			 public void onFocusChange(View v, boolean hasFocus) {
			        if (hasFocus)
			        {ed4.setBackgroundResource(R.drawable.textfield_borde_registro_on);}
			        else
			        {ed4.setBackgroundResource(R.drawable.textfield_borde_registro_off);}
			 }
		});
			 
		ImageButton imageButton = (ImageButton) view.findViewById(R.id.imageButton1);
		imageButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) { 
					
					// Without a connection nothing else runs and only the no-connection notice is
					// shown.
					internet = Utilidades.isOnline(getActivity());
					if (!internet){
						DialogFragmentAviso popupaviso = new DialogFragmentAviso();						
						popupaviso.setFragmenteNombre("¡Ups!");
						popupaviso.setFragmentMensaje(Utilidades.messageNoConexion());
						popupaviso.setIcono(R.drawable.ico_ko);
						popupaviso.show(getFragmentManager(), "");
					}else{
					
						//Obtenemos los valores de los campos
						String nombre = ed1.getText().toString();
						String apellido = ed2.getText().toString();
						String email = ed3.getText().toString();
						String password = ed4.getText().toString();
				
						// The empty-field check runs before the format checks, so a blank form
						// gets the fill-everything message rather than format errors.
						if(validarCamposRellenos(nombre, apellido, email, password)){
							String mensajeErrores = "";	
							//Se valida formato mail y longitud de la contraseña
							String errorEmail = Utilidades.validarEmail(email);
							String errorPass = Utilidades.validarLongitudPassword(password);
							// The two texts are joined with a blank line only when both failed; if
							// only one failed, it is used alone, and if neither failed,
							// mensajeErrores stays empty.
							if((!errorEmail.equals(""))&&(!errorPass.equals("")))
								mensajeErrores = errorEmail+"\n\n"+errorPass;
							else if((!errorEmail.equals(""))&&((errorPass.equals(""))))
								mensajeErrores = errorEmail;
							else if((errorEmail.equals(""))&&((!errorPass.equals(""))))
								mensajeErrores = errorPass;
							
							if(mensajeErrores.equals("")){
								//Se comprueba si ya existe una cuenta con el mismo email
								boolean inuse = checkIsMailInUse(email);
								if(!inuse){
									// Only this digest, never the typed password, is passed to
									// saveUserInDB.
									String password_cifrada = StringMD.getStringMessageDigest(password, StringMD.MD5);
									//Registramos al usuario en la base de datos
									int id = saveUserInDB(nombre, apellido, email, password_cifrada);
											// saveUserInDB returns 0 when the server reply cannot
											// be read, so any non-positive id goes to the
											// registration-error notice.
											if(id>0){
												//Se muestra mensaje de confirmación
												DialogFragmentAviso popupaviso = new DialogFragmentAviso();						
												popupaviso.setFragmenteNombre("Gracias");
												popupaviso.setFragmentMensaje(" ¡Bienvenido a Galvelor, ya puedes empezar a disfrutar de nuestras ofertas y cupones! ");
												popupaviso.show(getFragmentManager(), "");
												
												// Replaces the main content with FragmentPrincipal,
												// tagged "Cerca de ti", right after the welcome
												// dialog is shown.
												FragmentManager fragmentManager = getFragmentManager();
												fragmentManager.beginTransaction()
												        .replace(R.id.content_frame, new FragmentPrincipal(),"Cerca de ti")
												        .commit();
												
												// The user is re-read from the server by the new id
												// so the shared usuario holds the server's stored
												// values.
												UsuarioRegistrado usuario_identificado = getUsuario(id);
												// La cuenta ya está creada: sin respuesta a la consulta valen los datos escritos
												if(usuario_identificado == null)
													usuario_identificado = new UsuarioRegistrado(id, nombre, apellido, email);
												
												((MainActivity)getActivity()).usuario.setValor_registrado("Si");
												((MainActivity)getActivity()).usuario.setId(usuario_identificado.getId());
												((MainActivity)getActivity()).usuario.setEmail(usuario_identificado.getEmail());
												((MainActivity)getActivity()).usuario.setNombre(usuario_identificado.getNombre());
												((MainActivity)getActivity()).usuario.setApellidos(usuario_identificado.getApellidos());
												((MainActivity)getActivity()).conexion.insertRegistroUsuario(((MainActivity)getActivity()).usuario);
												((MainActivity)getActivity()).nombre=((MainActivity)getActivity()).usuario.getNombre()+" "+((MainActivity)getActivity()).usuario.getApellidos()+
														"\n"+((MainActivity)getActivity()).usuario.getEmail();
												((MainActivity)getActivity()).titlesRegister[0] = ((MainActivity)getActivity()).nombre;
												// valor_registrado was set to "Si" a few lines
												// above, so this chooses the registered titles
												// unless that setter stores something else.
												if(((MainActivity)getActivity()).usuario.getValor_registrado().equals("Si"))
						                        	((MainActivity)getActivity()).mDrawerList.setAdapter(new LateralMenuAdapter(((MainActivity)getActivity()).getApplicationContext(),((MainActivity)getActivity()).titlesRegister));
						                        else
						                        	((MainActivity)getActivity()).mDrawerList.setAdapter(new LateralMenuAdapter(((MainActivity)getActivity()).getApplicationContext(),((MainActivity)getActivity()).titlesUnRegister));  
												((MainActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
												((MainActivity)getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
												
											}else{
												DialogFragmentAviso popupaviso = new DialogFragmentAviso();						
												popupaviso.setFragmenteNombre("Lo sentimos");
												popupaviso.setFragmentMensaje(" Se ha producido un error en el registro ");
												popupaviso.setIcono(R.drawable.ico_ko);
												popupaviso.show(getFragmentManager(), "");
												
											}
								}else{
									DialogFragmentAviso popupaviso = new DialogFragmentAviso();						
									popupaviso.setFragmenteNombre("¡Error!");
									popupaviso.setFragmentMensaje(" El email introducido ya está en uso ");
									popupaviso.setIcono(R.drawable.ico_ko);
									popupaviso.show(getFragmentManager(), "");
								}
							}else{					
								// Format and length errors use a plain AlertDialog instead of
								// DialogFragmentAviso; its only button closes the dialog so the
								// user can edit the fields.
								AlertDialog.Builder  alertDialogBuilder = new AlertDialog.Builder(getActivity());
					 
								// set title
								alertDialogBuilder.setTitle("¡Error!");
								alertDialogBuilder.setIcon(R.drawable.ic_movil_menu);
								// set dialog message
								alertDialogBuilder
									.setMessage(mensajeErrores)
									.setPositiveButton("Intentar de nuevo",new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,int id) {
											dialog.cancel();
										}
									  });
								 
									// create alert dialog
									AlertDialog alertDialog = alertDialogBuilder.create();
								
									// show it
									alertDialog.show();
								}
							
					}else{
						DialogFragmentAviso popupaviso = new DialogFragmentAviso();						
						popupaviso.setFragmenteNombre("¡Error!");
						popupaviso.setFragmentMensaje(" Debes rellenar todos los campos para crear tu cuenta ");
						popupaviso.setIcono(R.drawable.ico_ko);
						popupaviso.show(getFragmentManager(), "");
					
					}
				
				}
		   } 
		});	        
		return view;
	}
	
	/**
	 * Only length is tested, so a field holding just a space counts as filled; for example, a name
	 * of " " has length 1 and passes.
	 */
	public boolean validarCamposRellenos(String nombre, String apellido, String email, String pass){
		if((nombre.length()==0)||(apellido.length()==0)||(email.length()==0)||(pass.length()==0))
			return false;
		else return true;
	}
	
	/**
	 * Posts the id to the user-by-id service and builds a UsuarioRegistrado from the nombre,
	 * apellidos and email keys. Returns null if any key is missing or unreadable, which the caller
	 * covers.
	 */
	public UsuarioRegistrado getUsuario(int idUsuario){
	 
		String url = url_base+"/mobile/services/usuario/getusuario_byid.php";
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("id", Integer.toString(idUsuario)));    
		JSONParser jParser = new JSONParser();
		JSONObject json = jParser.getJSONFromUrlWithParams(url, nameValuePairs);
		UsuarioRegistrado nuevo = null;
		try {
				
				String nombre = json.getString("nombre");	
				String apellidos = json.getString("apellidos");
				String email =  json.getString("email");
				nuevo = new UsuarioRegistrado(idUsuario, nombre, apellidos, email);
			
		} catch (JSONException e) {
				e.printStackTrace();
		}
		return nuevo;
	}
	
	/**
	 * Posts the email and reads the respuesta key as an integer. A value of 0 means free, and any
	 * other value means in use. For example, "0" returns false and "1" returns true. If the key
	 * cannot be read, valor stays 0 and the email is reported as free.
	 */
	public boolean checkIsMailInUse(String email){
		boolean flag = true;
		int valor = 0;
		String url = url_base+"/mobile/services/usuario/is_emai_inuse.php";
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("email", email));    
		JSONParser jParser = new JSONParser();
		JSONObject json = jParser.getJSONFromUrlWithParams(url, nameValuePairs);
		try {
			valor = Integer.parseInt(json.getString("respuesta"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if(valor == 0)
			flag = false;
		return flag;
	}
	
	/**
	 * Posts the new account and returns the id from the respuesta key, or 0 if that key cannot be
	 * read.
	 */
	public int saveUserInDB(String nombre, String apellidos, String email, String password){
		int id=0;
		String url = url_base+"/mobile/services/usuario/insert_usuario.php";
		String nombre_encode="";
		String apellidos_encode="";
		try {
			// Name and surname are URL-encoded as UTF-8 before they go into the form pairs. The
			// email and password digest are sent as they are. If encoding throws, both names are
			// sent as empty strings.
			nombre_encode=URLEncoder.encode(nombre, "UTF-8");
			apellidos_encode=URLEncoder.encode(apellidos, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		double longitud, latitud;
		// Coordinates fall back to 0.0 and 0.0 when the activity reports no location or
		// getCurrentLocation returns null.
		if(((MainActivity) getActivity()).noUbicacion){
			longitud=0.0;
			latitud=0.0;
		}else{
			Location localizacion = ((MainActivity)getActivity()).getCurrentLocation();		
			if(localizacion==null){
				longitud=0.0;
				latitud=0.0;
			}else{
				longitud=localizacion.getLongitude();
				latitud=localizacion.getLatitude();
			}
		}
		// The device registration id from MainActivity is sent as the token pair.
		String reg_id = ((MainActivity) getActivity()).getRegistrationId(getActivity().getApplicationContext());
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(8);
		nameValuePairs.add(new BasicNameValuePair("nombre", nombre_encode));    
		nameValuePairs.add(new BasicNameValuePair("apellidos", apellidos_encode));
		nameValuePairs.add(new BasicNameValuePair("email", email));
		nameValuePairs.add(new BasicNameValuePair("clave", password));
		// Latitude goes under lat and longitude under lng, after being converted to strings with
		// String.valueOf.
		nameValuePairs.add(new BasicNameValuePair("lat",String.valueOf(latitud)));
		nameValuePairs.add(new BasicNameValuePair("lng", String.valueOf(longitud)));
		nameValuePairs.add(new BasicNameValuePair("token", reg_id));
		nameValuePairs.add(new BasicNameValuePair("dispositivo", "1"));
												   
		JSONParser jParser = new JSONParser();
		JSONObject json = jParser.getJSONFromUrlWithParams(url, nameValuePairs);
		try {
			id = Integer.parseInt(json.getString("respuesta"));

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return id;
	}
	
	
}
