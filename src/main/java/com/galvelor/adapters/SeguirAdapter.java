/*
 * Lists followed companies, with one row per company showing its name and a delete icon. Tapping
 * the icon opens a confirmation dialog, and confirming starts a background request that sends the
 * company id, the current user's id and a follow value of 2 to the server. When the reply's
 * "respuesta" is 1, the company is removed from the list and the adapter is refreshed; otherwise
 * an error toast is shown.
 */
package com.galvelor.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galvelor.R;
import com.galvelor.city.MainActivity;
import com.galvelor.models.Empresa;
import com.galvelor.utilidades.JSONParser;
import com.galvelor.utilidades.Utilidades;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SeguirAdapter extends ArrayAdapter<Empresa>{

		private final Context context;
		private final ArrayList<Empresa> values;

		/**
		 * Read by the background task to build the request URL. It is assigned in getView, so it
		 * is set whenever a row, and therefore its delete icon, exists.
		 */
		public String url_base;

		public SeguirAdapter(Context context, ArrayList<Empresa> values) {
			super(context, R.layout.fragment_listado_seguir_empresas, values);
			this.context = context;
			this.values = values;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.fragment_listado_seguir_empresas, parent, false);
			
			url_base=Utilidades.getUrlBase();
											
					// These final copies let the click listeners below capture this row's company
					// after getView has returned.
					final int idEmpresa=values.get(position).getId();
					final String nombreEmpresa = values.get(position).getNombre();

					TextView tv1 = (TextView) rowView.findViewById(R.id.nombre_empresa);
					tv1.setText(nombreEmpresa);
					
									
					ImageView borrar = (ImageView) rowView.findViewById(R.id.borrar);
					borrar.setOnClickListener(new View.OnClickListener() 
					{
						@Override
						public void onClick(View v)
						{
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
								context);
							// set title
							alertDialogBuilder.setTitle("¡Atención!");
							alertDialogBuilder.setIcon(R.drawable.ic_movil_menu);
				 
							// set dialog message
							alertDialogBuilder
								.setMessage("¿Estas seguro de quieres dejar de seguir a " + nombreEmpresa + "?")
								.setPositiveButton("Sí",new DialogInterface.OnClickListener() 
								{
									public void onClick(DialogInterface dialog,
											int id) 
									{
										dialog.cancel();
										int valor_seguimiento=2;
										// context must be a MainActivity with a non-null usuario,
										// because it is cast and dereferenced here when the user
										// confirms.
										new ActualizarSeguimientoEmpresa(idEmpresa, ((MainActivity) context).usuario.getId(),valor_seguimiento).execute("");
									}
								  })
								.setNegativeButton("No", new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int id) 
									{
										dialog.cancel();
									}
								});		 
				 
							// create alert dialog
							AlertDialog alertDialog = alertDialogBuilder.create();
				 
							// show it
							alertDialog.show();
						}
					});


					return rowView;
			
		}

		/**
		 * Runs the follow update off the UI thread and handles the reply on it; the three ids are
		 * fixed at construction.
		 */
		private class ActualizarSeguimientoEmpresa extends AsyncTask<String,String,JSONObject> 
		{
			int idEmpresa;
			int idUsuario;
			int valor_seguimiento;
			public ActualizarSeguimientoEmpresa(int idEmpresa, int idUsuario, int valor_seguimiento) 
			{
				this.idEmpresa = idEmpresa;
				this.idUsuario = idUsuario;
				this.valor_seguimiento=valor_seguimiento;
			}

			
			@Override
			protected JSONObject doInBackground(String... arg0) 
			{
				String url= url_base+"/mobile/services/seguimiento/update_seguimiento_empresa.php";

				// Building Parameters
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		
				// These are three form parameters, matching the list's initial capacity of 3.
				nameValuePairs.add(new BasicNameValuePair("idEmpresa", Integer.toString(idEmpresa)));
				nameValuePairs.add(new BasicNameValuePair("idUsuario", Integer.toString(idUsuario)));
				nameValuePairs.add(new BasicNameValuePair("seguimiento", Integer.toString(valor_seguimiento)));
				JSONParser jParser = new JSONParser();
				// JSONParser yields an empty object when the request fails.
				JSONObject json = jParser.getJSONFromUrlWithParams(url,nameValuePairs);
				return json;
			}

			@Override
			protected void onPostExecute(JSONObject json)
			{
				super.onPostExecute(json);
				int respuesta=0;
				try{
					// A missing key, or a failed request, leaves respuesta at 0 and is reported as
					// an error; a non-numeric value would throw instead.
					respuesta = Integer.parseInt(json.getString("respuesta"));	
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Only value 2, the one the dialog sends, is handled here; any other value shows
				// no toast and changes nothing.
				if(valor_seguimiento==2)
				{
					if(respuesta==1)
					{
						Toast.makeText(context, "Has dejado de seguir a la empresa", Toast.LENGTH_LONG).show();
						// values is the list handed to the superclass, so removing an entry from
						// it and then calling notifyDataSetChanged drops that row from the view.
						for (Empresa empresa : values)
						{
												
							if(empresa.getId()==idEmpresa)
							{
								values.remove(empresa);
								// Breaking right after the removal stops the for-each before its
								// iterator sees the changed list, which would throw
								// ConcurrentModificationException. Only the first company with a
								// matching id is removed.
								break;
							}
							
						}
						notifyDataSetChanged();
					
					}
					else
					{
						Toast.makeText(context, "Ups! Parece que ha ocurrido un error intétalo de nuevo más tarde", Toast.LENGTH_LONG).show();
					}
				}				
			}
		}
}
