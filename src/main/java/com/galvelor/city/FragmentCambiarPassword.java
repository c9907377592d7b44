/*
 * Lets the signed-in user change the password through two remote calls. A tap on the button checks
 * connectivity, requires both fields to be filled and different, and hashes both with MD5. It then
 * asks login_usuario.php which user id matches the stored email and the old hash. Only when that
 * id equals MainActivity.usuario's id, and the new password passes
 * Utilidades.validarLongitudPassword, is updatepassword_byid.php called. Every outcome ends in a
 * DialogFragmentAviso or an AlertDialog, and success also replaces the content with
 * FragmentPrincipal.
 */
package com.galvelor.city;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import com.galvelor.R;
import com.galvelor.utilidades.JSONParser;
import com.galvelor.utilidades.StringMD;
import com.galvelor.utilidades.Utilidades;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentCambiarPassword extends Fragment{

	/**
	 * Refreshed on every tap from Utilidades.isOnline; it is not read outside the click handler.
	 */
	boolean internet;
	/**
	 * Server root, read in onCreateView, that both request URLs are appended to.
	 */
	String url_base;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		
		getActivity().setTitle("Cambiar contraseña");
		final View view = inflater.inflate(R.layout.fragment_cambiar_password, container, false);
		
		url_base = Utilidades.getUrlBase();
		
		final EditText ed1 = (EditText) view.findViewById(R.id.editText1);
		ed1.setHintTextColor(Color.LTGRAY);
		ed1.setTypeface(Typeface.DEFAULT);
		// Swaps the border drawable on focus so the active field is highlighted; the second field
		// repeats this.
		ed1.setOnFocusChangeListener(new OnFocusChangeListener(){

			@Override
			public void onFocusChange(View v, boolean focus) {
				if(focus)
				{
					ed1.setBackgroundResource(R.drawable.textfield_borde_registro_on);
				}
				else
				{
					ed1.setBackgroundResource(R.drawable.textfield_borde_registro_off);
				}
				
			}
			
		});
		
		final EditText ed2 = (EditText) view.findViewById(R.id.editText2);
		
		ed2.setHintTextColor(Color.LTGRAY);
		ed2.setTypeface(Typeface.DEFAULT);
		ed2.setOnFocusChangeListener(new OnFocusChangeListener(){

			@Override
			public void onFocusChange(View v, boolean focus) {
				if(focus)
				{
					ed2.setBackgroundResource(R.drawable.textfield_borde_registro_on);
				}
				else
				{
					ed2.setBackgroundResource(R.drawable.textfield_borde_registro_off);
				}
				
			}
			
		});
		
		ImageButton cambiar = (ImageButton) view.findViewById(R.id.imageButton1);
		cambiar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				
				// Checked on each tap rather than once at creation, so a connection lost after the
				// screen opened is still caught before any request.
				internet = Utilidades.isOnline(getActivity());
				if(!internet) // aviso error de red
				{
					DialogFragmentAviso fragment = new DialogFragmentAviso();
					fragment.setFragmenteNombre("¡Ups!");
					fragment.setFragmentMensaje(Utilidades.messageNoConexion());
					fragment.setIcono(R.drawable.ico_ko);
					fragment.show(getFragmentManager(), "");
					
				}
				else
				{
					String pass_actual = ed1.getText().toString();
					String pass_nueva = ed2.getText().toString();
					
					//Validar todos los datos están rellenos
					if(validarCamposRellenos(pass_actual,pass_nueva))
					{
					    // The passwords are compared as typed, before hashing; equal strings would
					    // hash the same anyway, so no server call is made for them.
					    if(pass_actual.equals(pass_nueva))
					    {
					    	DialogFragmentAviso fragment = new DialogFragmentAviso();
							fragment.setFragmenteNombre("¡Error!");
							fragment.setFragmentMensaje(" La contraseña nueva debe ser distinta a la antigua ");
							fragment.setIcono(R.drawable.ico_ko);
							fragment.show(getFragmentManager(), "");
					    }
					    else
					    {
					    	
					    	// Both passwords are sent only as MD5 digests: the old digest serves
					    	// the login check and the update, and the new one serves only the
					    	// update.
					    	String password_anterior_cifrada = StringMD.getStringMessageDigest(pass_actual, StringMD.MD5);
					    	String password_nueva_cifrada = StringMD.getStringMessageDigest(pass_nueva, StringMD.MD5);
					    	//Comprobar que el usuario inserta la clave actual del sistema
					    	int id = checkPassUse(((MainActivity)getActivity()).usuario.getEmail(),password_anterior_cifrada);
					    	
					    	// The login answer must name this same user. With a usuario id of 12,
					    	// a respuesta of "12" passes, while "0", or a 0 kept after a
					    	// JSONException, leads to "Contraseña actual incorrecta".
					    	if(id == ((MainActivity)getActivity()).usuario.getId())
					    	{
					    	   //Comprobar longitud de la contraseña
					    	   String errorPass = Utilidades.validarLongitudPassword(pass_nueva);
					    	   // An empty string from validarLongitudPassword means the length is
					    	   // acceptable; any other text is shown as the error message.
					    	   if(errorPass.equals(""))
					    	   {
					    	      //Aqui tenemos que modificar la contraseña del usuario, usando su id.
					    		  int cambioPass = updatePassUserInDB(((MainActivity)getActivity()).usuario.getId(),password_anterior_cifrada,password_nueva_cifrada);
					    		  //Comprobar si se ha modificado
							 	  if(cambioPass >0 )
							 	  {
							 		  // A positive respuesta from the update counts as success.
							 		  // The screen is switched to FragmentPrincipal before the
							 		  // notice appears, and the notice keeps the default aviso_ok
							 		  // icon because setIcono is not called.
							 		  FragmentManager fragmentManager = getFragmentManager();
									  fragmentManager.beginTransaction().replace(R.id.content_frame, new FragmentPrincipal(),"Cerca de ti").commit();
							 		  
							 		  DialogFragmentAviso fragment = new DialogFragmentAviso();
									  fragment.setFragmenteNombre("Contraseña cambiada");
									  fragment.setFragmentMensaje(" Su contraseña se ha modificado correctamente ");
									  fragment.show(getFragmentManager(), "");
							 		  
							 	  }
							 	  else
							 	  {
							 		 DialogFragmentAviso fragment = new DialogFragmentAviso();
									 fragment.setFragmenteNombre("Lo sentimos");
									 fragment.setFragmentMensaje(" Se ha producido al modificar tu contraseña ");
									 fragment.setIcono(R.drawable.ico_ko);
									 fragment.show(getFragmentManager(), "");
							 	  }
					    		
					    	   }
					    	   else
							   {
							    // Length errors use a plain AlertDialog rather than
							    // DialogFragmentAviso, with the validator's text as the message
							    // and one button that only closes it.
							    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
								// set title
								alertDialogBuilder.setTitle(Html.fromHtml("<font color='#CC356C'>¡Error!</font>"));
								
								alertDialogBuilder
								.setMessage(errorPass)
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
					    	}
					    	else
					    	{
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
							// set title
							alertDialogBuilder.setTitle(Html.fromHtml("<font color='#CC356C'>¡Error!</font>"));
							
							alertDialogBuilder
							.setMessage("Contraseña actual incorrecta")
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
					    }	
					}
					else
					{
						DialogFragmentAviso fragment = new DialogFragmentAviso();
						fragment.setFragmenteNombre("¡Error!");
						fragment.setFragmentMensaje(" Debes rellenar todos los campos para crear tu cuenta ");
						fragment.setIcono(R.drawable.ico_ko);
						fragment.show(getFragmentManager(), "");
					}
				}
			}
		});
		
		return view;
	}
	
	/**Método para validar que todos los caampos están rellenos*/
	public boolean validarCamposRellenos(String pass_actual, String pass_nueva)
	{
		// Only the length is checked, so a field of only spaces counts as filled; the method
		// returns true only when both fields have at least one character.
		boolean validar = true;
		if(pass_actual.length() == 0 )
		{
			validar = false;
				
		}
		
		if(pass_nueva.length() == 0)
		{
			validar = false;
				
		}
		
		return validar;
	}
	/**Comprueba en el servidor el correo y la clave; devuelve el id del usuario que responde*/
	public int checkPassUse(String correo,String pass)
	{
		// Stays 0 when the answer lacks "respuesta", since the JSONException is caught and only
		// logged.
		int id = 0;
		String url = url_base + "/mobile/services/usuario/login_usuario.php";
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("email", correo));
		nameValuePairs.add(new BasicNameValuePair("clave", pass));
		JSONParser jParser = new JSONParser();
		JSONObject json = jParser.getJSONFromUrlWithParams(url, nameValuePairs);
		
		try {
			// respuesta must hold a decimal integer, which the caller compares with the signed-in
			// user's id.
			id = Integer.parseInt(json.getString("respuesta"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return id;
	}
	
	/**
	 * Posts the id and both MD5 digests to updatepassword_byid.php and returns the integer in
	 * respuesta, or 0 when that field is missing; the caller treats any value above 0 as a
	 * successful change.
	 */
	public int updatePassUserInDB(int idUsuario,String password_antigua,String password_nueva)
	{
		int id= 0;
		String url = url_base + "/mobile/services/usuario/updatepassword_byid.php";
		// The capacity of 2 is only an initial size; the list grows to hold the three parameters.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		
		nameValuePairs.add(new BasicNameValuePair("id", Integer.toString(idUsuario)));
		nameValuePairs.add(new BasicNameValuePair("clave_anterior", password_antigua));
		nameValuePairs.add(new BasicNameValuePair("clave_nueva", password_nueva));
		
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
