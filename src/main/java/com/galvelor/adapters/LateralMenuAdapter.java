/*
 * Builds the rows of a side menu from an array of labels, choosing each row's icon and style by
 * comparing its label with fixed strings. Labels that no branch matches are drawn as section
 * headers. The "Notificaciones" row also shows a counter read from a static field on MainActivity,
 * so the badge reflects that field's value at the moment the row is drawn.
 */
package com.galvelor.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvelor.R;
import com.galvelor.city.MainActivity;

public class LateralMenuAdapter extends ArrayAdapter<String>
{
	  private final Context context;
	 private final String[] values;
	 /**
	  * Shared by all rows; after each getView call it refers to the label of the row built last.
	  */
	 TextView textView;
	 
	 

	public LateralMenuAdapter(Context context, String[] values) {
		 super(context, R.layout.layout_menu_lateral, values);
		    this.context = context;
		    this.values = values;
		 
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		  LayoutInflater inflater = (LayoutInflater) context
			        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			    View rowView = inflater.inflate(R.layout.layout_menu_lateral, parent, false);
			    textView = (TextView) rowView.findViewById(R.id.label);
			    ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
			    textView.setText(values[position]);

		    TextView notificaciones= (TextView) rowView.findViewById(R.id.textoView_registro);
			    
			    // Change icon based on name
			    
			    String texto=textView.getText().toString();
			  
			   
					    // Matching is exact and case-sensitive, so a label that differs in
					    // spelling or accents falls through to the header branch at the end.
					    if (texto.equals("Cerca de ti"))
					    {
						    imageView.setBackgroundResource(R.drawable.ico_principal);
					    }
			    else if(texto.equals("Como funciona Galvelor"))
			    {
			    	// This row keeps the icon given by the layout and only switches its label to
			    	// bold sans-serif.
			    	textView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
			    }
			    
			    else if(texto.equals("Por provincia"))
			    {
			    	 imageView.setBackgroundResource(R.drawable.ico_principal);
			    }
			    
			    else if (texto.equals("Ofertas")){
			    	
			    	imageView.setBackgroundResource(R.drawable.ico_principal);
			    }
			    
			    else if (texto.equals("Mis cupones")){
			    	
			    	imageView.setBackgroundResource(R.drawable.ico_vales);
			    }		    
			    else if (texto.equals("Mi cuenta")){
			    	
			    	imageView.setBackgroundResource(R.drawable.ico_cuenta);
			    }

			  
			    else if (texto.equals("Registro")){
			    	
			    	imageView.setBackgroundResource(R.drawable.ico_registro);
			    }
			    
			    else if (texto.equals("Identificarte")){
			    	
			    	imageView.setBackgroundResource(R.drawable.ico_identificarte);
			    }
			    
			    else if (texto.equals("Notificaciones"))
			    {
			    	
			    	imageView.setBackgroundResource(R.drawable.ico_identificarte);
			    	int aux = MainActivity.number_notificaciones;
			    	// With a count of 0 the badge is hidden but its text is still set to "0"; a
			    	// count of 3 makes it visible and shows "3".
			    	if(aux==0)
			    	{
			    		notificaciones.setVisibility(View.INVISIBLE);	    		
			    	}
			    	else
			    	{
			    		notificaciones.setVisibility(View.VISIBLE);
			    		
			    	}
			    	 notificaciones.setText(String.valueOf(aux));
			    	 
			    }
			    
			    else if (texto.equals("Empresas")){
			    	imageView.setBackgroundResource(R.drawable.ico_identificarte);
			    }
			    else{
			    	// Text Size 
				    textView.setTextSize(14);
				    // Any label matching no branch gets header styling: 14 sp bold white text on a
				    // grey background, a padding of a few pixels, and an 85 by 85 pixel profile
				    // icon, where both the padding and the icon size are in pixels.
				    textView.setTypeface(null, Typeface.BOLD);
				    textView.setTextColor(Color.WHITE);
				    rowView.setBackgroundColor(0xFFBDBABA);
				    rowView.setPadding(1, 1, 1, 2);
				    imageView.setBackgroundResource(R.drawable.ico_perfil);
				    RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(85, 85);
					imageView.setLayoutParams(parms);
				    
				    
			    }
			 
			    return rowView;
	}

}
