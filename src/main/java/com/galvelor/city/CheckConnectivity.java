/*
 * Reacts to connectivity broadcasts only while MainActivity.isForeground is true: a "KO" status
 * from NetWorkUtil sets MainActivity.notInternet and shows a long toast, and any other status
 * clears it; in the background the flag is left unchanged.
 */
package com.galvelor.city;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class CheckConnectivity extends BroadcastReceiver{

	@Override
	public void onReceive(final Context context, final Intent intent) {
		
		if(MainActivity.isForeground == true)
		{
		   String status = NetWorkUtil.getConnectivityStatusString(context);
		  
		   if(status.equals("KO"))
		   {
			   MainActivity.notInternet = true;
			   Toast.makeText(context, "Su dispositivo se ha desconectado de internet", Toast.LENGTH_LONG).show();
		   }
		   else
		   {
			   MainActivity.notInternet = false;
		   }
		}

	}
	
}
