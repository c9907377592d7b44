/*
 * Asks the server to reset a forgotten password from a form with a name field and an email field.
 * The button listener checks connectivity, requires both fields to be non-empty, looks up the user
 * id by email with checkNombreUserInBD, and calls sendEmailWithNewPass only for an id above 0.
 * Both server calls run synchronously inside the click handler and use services under url_base,
 * which onCreateView sets before any click. The result is one of three things: FragmentIdentificar
 * with a confirmation dialog, an error dialog, or an alert offering a retry or FragmentRegistro.
 */
package com.galvelor.city;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.galvelor.R;
import com.galvelor.utilidades.JSONParser;
import com.galvelor.utilidades.Utilidades;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentRecordarPassword extends Fragment {

	public String url_base;
	boolean internet;

	public FragmentRecordarPassword() {
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		
		getActivity().setTitle("Restaurar contraseña");
		
        View v = inflater.inflate(R.layout.fragment_recordar_password, container, false);
        
        url_base = Utilidades.getUrlBase();
        
        final EditText ed1 = (EditText) v.findViewById(R.id.editText1);
        ed1.setHintTextColor(Color.LTGRAY);
        // Swaps the field border between the on and off drawables as focus moves; ed2 below does
        // the same.
        ed1.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			public void onFocusChange(View v, boolean focus) {
				if (focus) {
					ed1.setBackgroundResource(R.drawable.textfield_borde_registro_on);
				} else {
					ed1.setBackgroundResource(R.drawable.textfield_borde_registro_off);
				}
			}
		});
        
        final EditText ed2 = (EditText) v.findViewById(R.id.editText2);
        ed2.setHintTextColor(Color.LTGRAY);
        ed2.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			public void onFocusChange(View v, boolean focus) {
				if (focus) {
					ed2.setBackgroundResource(R.drawable.textfield_borde_registro_on);
				} else {
					ed2.setBackgroundResource(R.drawable.textfield_borde_registro_off);
				}
			}
		});
        
        Button recordar = (Button) v.findViewById(R.id.button2);
        recordar.setOnClickListener(new View.OnClickListener() {
        	
            @Override
            public void onClick(View v) {
            	
            	// Checked on each tap, so a connection that returns after the view opened is
            	// noticed.
            	internet = Utilidades.isOnline(getActivity());
        		if (!internet) {
        			DialogFragmentAviso myDialog = new DialogFragmentAviso();
        			myDialog.setFragmenteNombre("¡Ups!");
        			myDialog.setFragmentMensaje(Utilidades.messageNoConexion());
        			myDialog.setIcono(R.drawable.ico_ko);
        			myDialog.show(getFragmentManager(), "");
        		}else{
	            	String nombre = ed1.getText().toString();
	            	String email = ed2.getText().toString();
	            	
	            	if (validarCamposRellenos(nombre,email)) {
						
	            		// Only the email is used for the lookup; nombre just has to be non-empty.
	            		int id = checkNombreUserInBD(email);
						
						if (id>0) {
							if (sendEmailWithNewPass(nombre,email)) {
								// Switches to the login screen first, then shows the confirmation
								// dialog over it.
								FragmentManager fragmentManager = getFragmentManager();
								fragmentManager.beginTransaction().replace(R.id.content_frame,
										new FragmentIdentificar(), "Identificarte").commit(); 
								DialogFragmentAviso myDialog = new DialogFragmentAviso();
								myDialog.setFragmenteNombre("Contraseña restaurada");
								myDialog.setFragmentMensaje(" Se ha mandado a la dirección: "+email+" la nueva contraseña ");
								myDialog.show(getFragmentManager(), "");
							}else{
								DialogFragmentAviso myDialog = new DialogFragmentAviso();
								myDialog.setFragmenteNombre("Lo sentimos");
								myDialog.setFragmentMensaje(" Se ha producido un error en el envío de la nueva contraseña ");
								myDialog.setIcono(R.drawable.ico_ko);
								myDialog.show(getFragmentManager(), "");
							}
	            		}else{
	            			// An id of 0 or less lands here, including the 0 returned when the
	            			// reply has no usable "id".
	            			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
	            					getActivity());
	            			// titulo
	            			alertDialogBuilder.setTitle(Html.fromHtml("<font color='#CC356C'>¡Atención!</font>"));
	            			// set dialog message
	            			alertDialogBuilder
	            					.setMessage("Nombre o email incorrectos")
	            					.setPositiveButton("Intentar de nuevo",
	            							new DialogInterface.OnClickListener() {
	            								public void onClick(
	            										DialogInterface dialog, int id) {
	            									// The retry button only closes the dialog and leaves
	            									// both fields as typed.
	            									dialog.cancel();
	            								}
	            							}).setNegativeButton("Regístrate",new DialogInterface.OnClickListener() {
	            								
	            								public void onClick(DialogInterface dialog, int which) {

	            									FragmentManager fragmentManager = getFragmentManager();
	            									fragmentManager
	            											.beginTransaction()
	            											.replace(
	            													R.id.content_frame,
	            													new FragmentRegistro(),
	            													"Registro").commit();
	            								}
	            							});
	
	            			AlertDialog alertDialog = alertDialogBuilder.create();
	            			alertDialog.show();
	            		}
						
					} else {
						DialogFragmentAviso myDialog = new DialogFragmentAviso();
						myDialog.setFragmenteNombre("¡Error!");
						myDialog.setFragmentMensaje(" Debes rellenar todos los campos para recuperar tu contraseña ");
						myDialog.setIcono(R.drawable.ico_ko);
						myDialog.show(getFragmentManager(), "");
					}
        		}

            }
        });
        
		return v;
    }
	
	public boolean validarCamposRellenos(String nombre, String email) {
		
		// Only empty strings fail; a field containing just spaces counts as filled.
		boolean result = ((nombre.length()!=0) && (email.length()!=0));
		
		return result;
	}
	
	// Comprobar en la BD y devolver la id, sino el resultado se devuelve 0
	public int checkNombreUserInBD(String correo) {

		int result = 0;
		String url = url_base+"/mobile/services/usuario/getusuario_byemail.php";

		// The capacity of 2 is only an initial size; one pair is added.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("email", correo));
		JSONParser jParser = new JSONParser();
		JSONObject json = jParser.getJSONFromUrlWithParams(url, nameValuePairs);

		try {
			// The "id" arrives as a string and is parsed; a JSONException leaves result at 0,
			// which the caller treats as not found.
			result = Integer.parseInt(json.getString("id"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}
	
	/**
	 * Posts only the email; nombre is not part of the request. Returns true only when the reply's
	 * "respuesta" is exactly "1", and false for any other value or when the key is missing.
	 */
	public boolean sendEmailWithNewPass(String nombre, String correo){
		
		boolean enviado=false;
		String url = url_base+"/mobile/services/usuario/nueva_password_byemail.php";

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("email", correo));
		JSONParser jParser = new JSONParser();
		JSONObject json = jParser.getJSONFromUrlWithParams(url, nameValuePairs);

		try {
			enviado = json.getString("respuesta").equals("1");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return enviado;
	} 
	 
}
