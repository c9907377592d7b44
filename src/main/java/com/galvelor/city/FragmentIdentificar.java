/*
 * Runs the login screen. A tap on the enter button checks connectivity and that neither field is
 * empty, then hashes the password and posts it with the email, location and registration token to
 * the login service. If the service returns a positive id, the user's details are fetched by that
 * id and copied into the host MainActivity's user object and local store, the drawer menu is
 * rebuilt and the content frame switches to the main fragment. Otherwise an alert offers a retry
 * or registration. Both network methods depend on url_base, which is assigned in onCreateView
 * before any click can happen.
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
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.galvelor.R;
import com.galvelor.adapters.LateralMenuAdapter;
import com.galvelor.models.UsuarioRegistrado;
import com.galvelor.utilidades.JSONParser;
import com.galvelor.utilidades.StringMD;
import com.galvelor.utilidades.Utilidades;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentIdentificar extends Fragment {

	/**
	 * Recomputed on every tap of the enter button, so it holds the connectivity result of the
	 * latest attempt.
	 */
	boolean internet;
	/**
	 * Assigned in onCreateView; getUsuario and checkUserInBD append their service paths to it, so
	 * they must not run before the view is created.
	 */
	public String url_base;
	
	@Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
		
	   getActivity().setTitle("Identificarte");	
	   View view = inflater.inflate(R.layout.fragment_identificar, container, false);
       url_base = Utilidades.getUrlBase();
       
       // Email field; its focus listener swaps the border drawable between the on and off versions
       // so the focused field stands out.
       final EditText ed3 = (EditText) view.findViewById(R.id.editText3);
       ed3.setHintTextColor(Color.LTGRAY);
       ed3.setOnFocusChangeListener(new View.OnFocusChangeListener(){
    	        @Override
    	        public void onFocusChange(View v, boolean hasFocus){
	    	        if (hasFocus) {
	    	        	ed3.setBackgroundResource(R.drawable.textfield_borde_registro_on);	
	    	            }else{
	    	            ed3.setBackgroundResource(R.drawable.textfield_borde_registro_off);	
    	                }					
					}
    	    }); 
       
        // Password field, highlighted on focus in the same way as the email field.
        final EditText ed4 = (EditText) view.findViewById(R.id.editText4);
        ed4.setHintTextColor(Color.LTGRAY);
        ed4.setTypeface(Typeface.DEFAULT);
        ed4.setOnFocusChangeListener(new View.OnFocusChangeListener(){
     	        @Override
     	        public void onFocusChange(View v, boolean hasFocus){
 	    	        if (hasFocus) {
 	    	        	ed4.setBackgroundResource(R.drawable.textfield_borde_registro_on);	
 	    	            }else{
 	    	            ed4.setBackgroundResource(R.drawable.textfield_borde_registro_off);	
     	                }					
 					}
     	    }); 
        
        ImageButton entrar = (ImageButton) view.findViewById(R.id.imageButton1);
		
        entrar.setOnClickListener(new View.OnClickListener(){
        
        		@Override
    			public void onClick(View v) {
        			
        			// Connectivity is checked at tap time, so a network lost after the screen
        			// opened still shows the no-connection dialog instead of sending requests.
        			internet = Utilidades.isOnline(getActivity());
                	if(!internet){
                		DialogFragmentAviso fragment1 = new DialogFragmentAviso();
    					 fragment1.setFragmenteNombre("¡Ups!");
    					 fragment1.setFragmentMensaje(Utilidades.messageNoConexion());
    					 fragment1.setIcono(R.drawable.ico_ko);
    					 fragment1.show(getFragmentManager(), "");
    				} else {	
    		
    				String correo = ed3.getText().toString();   
    				String pass = ed4.getText().toString();
    				
    				// If either field is empty, an error dialog is shown and no request is sent.
    				if(correo.length() == 0 || pass.length() == 0){      				
    					DialogFragmentAviso fragment1 = new DialogFragmentAviso();
    					 fragment1.setFragmenteNombre("¡Error!");
    					 fragment1.setFragmentMensaje(" Debes rellenar todos los campos para iniciar sesión ");
    					 fragment1.setIcono(R.drawable.ico_ko);
    					 fragment1.show(getFragmentManager(), "");
    				}else{ 
    					
    					// Only this MD5 digest is passed to checkUserInBD and sent as the clave
    					// parameter; the typed password itself never goes into the request.
    					String pass_cifrada = StringMD.getStringMessageDigest(pass, StringMD.MD5);
    					
    					// A result of zero or less counts as a failed login, and getUsuario is
    					// only called for positive ids. checkUserInBD also returns 0 when
    					// "respuesta" can't be read.
    					int id = checkUserInBD(correo, pass_cifrada);
    					// Sin los datos del usuario no se inicia la sesión
    					UsuarioRegistrado usuario_identificado = id > 0 ? getUsuario(id) : null;
    					
    					// A null user covers both a rejected login and a details lookup that
    					// failed, and both lead to the same alert.
    					if(usuario_identificado != null){
    						FragmentManager fragmentManager = getFragmentManager();
                        	// Shows the main fragment under the tag "Cerca de ti", then the host
                        	// activity's session state is filled from the fetched user and saved
                        	// through its connection object.
                        	fragmentManager.beginTransaction().replace(R.id.content_frame, new FragmentPrincipal(), "Cerca de ti").commit();
                        	
                        	((MainActivity) getActivity()).usuario.setValor_registrado("Si");
                        	((MainActivity) getActivity()).usuario.setId(usuario_identificado.getId());
                        	((MainActivity) getActivity()).usuario.setEmail(usuario_identificado.getEmail());
                        	((MainActivity) getActivity()).usuario.setNombre(usuario_identificado.getNombre());
                        	((MainActivity) getActivity()).usuario.setApellidos(usuario_identificado.getApellidos());
                        	((MainActivity) getActivity()).conexion.insertRegistroUsuario(((MainActivity) getActivity()).usuario);
                        	
                        	((MainActivity) getActivity()).nombre =  ((MainActivity) getActivity()).usuario.getNombre()+" "+((MainActivity) getActivity()).usuario.getApellidos()+"\n"+((MainActivity) getActivity()).usuario.getEmail();
                        	((MainActivity) getActivity()).titlesRegister[0] =  ((MainActivity) getActivity()).nombre;
                        	
                        	// The flag was just set to "Si", so the drawer gets the registered
                        	// titles, whose first entry is now "Nombre Apellidos" followed by the
                        	// email on a new line.
                        	if(((MainActivity) getActivity()).usuario.getValor_registrado().equals("Si")){
        							((MainActivity) getActivity()).mDrawerList.setAdapter(new LateralMenuAdapter(((MainActivity) getActivity()).getApplicationContext(), ((MainActivity) getActivity()).titlesRegister));
        					} else {
        							((MainActivity) getActivity()).mDrawerList.setAdapter(new LateralMenuAdapter(((MainActivity) getActivity()).getApplicationContext(), ((MainActivity) getActivity()).titlesUnRegister));
        					}
						
    						((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    						((MainActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
    						
    					} else {
    						// Failure alert with two ways out: retry on the same screen, or go to
    						// registration.
    						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
 							// set title
 							alertDialogBuilder.setTitle("¡Atención!");
 							alertDialogBuilder.setIcon(R.drawable.ic_movil_menu);
 							// set dialog message
 							alertDialogBuilder
 								.setMessage("Usuario o contraseña incorrectos")
 								.setPositiveButton("Intentar de nuevo", new DialogInterface.OnClickListener() {
 									public void onClick(DialogInterface dialog,int id) {
 										// Cancelling only closes the dialog, so the typed email
 										// and password stay in place for another try.
 										dialog.cancel();
 									}
 								  })
 								.setNegativeButton("Regístrate",new DialogInterface.OnClickListener() {
 									public void onClick(DialogInterface dialog,int id) {
 										FragmentManager fragmentManager = getFragmentManager();
 					                    // Same navigation as the register button: replaces the
 					                    // content frame with FragmentRegistro under the tag
 					                    // "Registro".
 					                    fragmentManager.beginTransaction().replace(R.id.content_frame, new FragmentRegistro(),"Registro").commit();
 									}
 								});
 
 							// create alert dialog
 							AlertDialog alertDialog = alertDialogBuilder.create();
 							alertDialog.show();
    					}	
    				}
    			}
        		}
        });
        
        // Register button, which opens registration without attempting a login.
        ImageButton registrarse = (ImageButton) view.findViewById(R.id.imageButton2);
        		
		registrarse.setOnClickListener(new View.OnClickListener(){
            @Override
			public void onClick(View v) {
            	FragmentManager fragmentManager = getFragmentManager();
                fragmentManager.beginTransaction().replace(R.id.content_frame, new FragmentRegistro(), "Registro").commit();
             }
			});
        		       		
        // This text view acts as the forgot-password link and replaces the content frame with the
        // recovery fragment.
        TextView recordar = (TextView) view.findViewById(R.id.textView3);
		
        recordar.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				FragmentManager fragmentManager = getFragmentManager();
               fragmentManager.beginTransaction().replace(R.id.content_frame, new FragmentRecordarPassword(), "Recordar Contraseña").commit();
			}
			});
         		
       return view;
	}
	
	/**
	 * Posts the id to the user-by-id service and builds a UsuarioRegistrado from the "nombre",
	 * "apellidos" and "email" keys; for id 42 the single parameter sent is id="42". Any missing or
	 * unreadable key raises a JSONException, which is caught, so the method returns null instead
	 * of a partly filled user.
	 */
	public UsuarioRegistrado getUsuario(int idUsuario){
		
		String url = url_base+"/mobile/services/usuario/getusuario_byid.php";
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
        nameValuePairs.add(new BasicNameValuePair("id", Integer.toString(idUsuario)));
        
        JSONParser jParser = new JSONParser();
        JSONObject json = jParser.getJSONFromUrlWithParams(url, nameValuePairs);
        
		String nombre;
		String apellidos;
		String email;
		 
		// Stays null unless all three strings were read.
		UsuarioRegistrado nuevo = null;
        
        try {
			 	nombre = json.getString("nombre");
	            apellidos = json.getString("apellidos");
	            email = json.getString("email");
	            
	            nuevo = new UsuarioRegistrado(idUsuario, nombre, apellidos, email);	  					
          
		} catch (JSONException e) {
			e.printStackTrace();
		}
        
        return nuevo;
	}
	
	/**
	 * Sends the login request and returns the integer in "respuesta", which the click handler
	 * treats as the user id when it is positive.
	 */
	public int checkUserInBD(String correo, String pass){
		
		
		String url = url_base+"/mobile/services/usuario/login_usuario.php";
		
		double longitud;
		double latitud;
		
		// Coordinates fall back to 0 both when the activity's noUbicacion flag is set and when no
		// current location is available, so the service receives lat="0.0" and lng="0.0" in those
		// cases.
		if(((MainActivity) getActivity()).noUbicacion){				
			 longitud = 0;
			 latitud = 0;						
		}else{		
			Location localizacion = ((MainActivity) getActivity()).getCurrentLocation();	
			if(localizacion == null){
				 longitud = 0;
				 latitud = 0;
			}else{			 
				 longitud = localizacion.getLongitude();
				 latitud = localizacion.getLatitude();				
			}
		}
		
		// The activity's registration id is sent as the "token" parameter alongside the
		// credentials.
		String reg_id = ((MainActivity) getActivity()).getRegistrationId(getActivity().getApplicationContext());
		
		// Capacity six matches the six parameters added below.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);
        nameValuePairs.add(new BasicNameValuePair("email", correo));
        nameValuePairs.add(new BasicNameValuePair("clave", pass));
        nameValuePairs.add(new BasicNameValuePair("lat", String.valueOf(latitud)));
        nameValuePairs.add(new BasicNameValuePair("lng", String.valueOf(longitud)));
        nameValuePairs.add(new BasicNameValuePair("token", reg_id));
        nameValuePairs.add(new BasicNameValuePair("dispositivo", "1"));
        
        // Starting at 0 means a failed parse returns a non-positive id, which the caller handles
        // as a rejected login.
        int id = 0;
        
        JSONParser jParser = new JSONParser();
        JSONObject json = jParser.getJSONFromUrlWithParams(url, nameValuePairs);
        
		try {
			 	// org.json's getInt accepts a JSON number or a numeric string; anything else
			 	// throws and leaves id at 0.
			 	id = json.getInt("respuesta");
		} catch (JSONException e) {
			e.printStackTrace();
		}
        
        return id;
	}
	
}
