/*
 * Static helpers for form validation, network checks and server settings. Both validators return
 * an empty string when input passes, otherwise a dash-prefixed message, so results can be
 * concatenated.
 */
package com.galvelor.utilidades;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Patterns;

public class Utilidades {


   public static String validarEmail(String email) {
       String errores = "";
       // The whole string must match Android's built-in email pattern.
       if (!(Patterns.EMAIL_ADDRESS.matcher(email).matches())){
           errores += "- Debes introducir un email con formato válido: email@dominio.es";
       }
       return errores;
   }

   public static String validarLongitudPassword(String password) {
       String errores = "";
       // Bounds are inclusive: 6 and 25 characters pass, 5 or 26 fail.
       if (password.length() < 6 || password.length() > 25) {
           errores += "- La contraseña debe tener una longitud entre 6 y 25 caracteres.";
       }
       return errores;
   }

    public static boolean isOnline(Context con){
        boolean conectado=false;

        try{
            ConnectivityManager cm=(ConnectivityManager)con.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni=cm.getActiveNetworkInfo();
            // Online only when an active network exists and is both available and connected.
            if(ni!=null && ni.isAvailable() && ni.isConnected()){
                conectado=true;
            }else{
                conectado=false;
            }
        }catch (Exception e){
            // Ante cualquier error se considera sin conexión
        }

        return conectado;
    }

    public static String getUrlBase(){
        // The galvelor.urlBase system property overrides this default.
        return System.getProperty("galvelor.urlBase", "https://www.pasaclub.example");
    }


    public static String messageNoConexion(){
        return " Pasaclub requiere conexión a internet. Verifica que está activa. ";
    }


}
