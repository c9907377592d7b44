/*
 * Renders each Cupon as a row of the fragment_cupon layout. The title and prices come from the
 * coupon's Oferta, and the status text comes from the coupon itself. Each call inflates a new row
 * and fills it from values at the given position.
 */
package com.galvelor.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galvelor.R;
import com.galvelor.models.Cupon;

import java.util.ArrayList;

public class CuponesAdapter extends ArrayAdapter<Cupon>{

	private final Context context;
	private final ArrayList<Cupon> values;

	public CuponesAdapter(Context context, ArrayList<Cupon> values) {
		super(context, R.layout.fragment_cupon, values);
		this.context = context;
		this.values = values;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.fragment_cupon, parent, false);

		TextView tv1 = (TextView) rowView.findViewById(R.id.nombre_cupon);
		tv1.setText(values.get(position).getOferta().getTitulo());
				
		TextView tv2 = (TextView) rowView.findViewById(R.id.precio_antiguo);
		// getPrecioantes must not be null, since equals is called on it; an empty string or "0€"
		// means there is no former price to show.
		String precio_antes= values.get(position).getOferta().getPrecioantes();
		if(!(precio_antes.equals("")|| precio_antes.equals("0€")))
		{
			tv2.setText(precio_antes);
			tv2.setPaintFlags(tv2.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		}
		else
		{
			tv2.setVisibility(View.INVISIBLE);
			// INVISIBLE alone still reserves the view's space in the row; setting the width to 0
			// removes it.
			tv2.setWidth(0);
		}
		TextView tv3 = (TextView) rowView.findViewById(R.id.precio_nuevo);
		tv3.setText(values.get(position).getOferta().getPrecioahora());
		
		 TextView tv4 = (TextView) rowView.findViewById(R.id.dias);
		int estado_cupon = values.get(position).getEstado();
		TextView disponible=(TextView) rowView.findViewById(R.id.disponible);
		// Estado 1 shows "Canjeado" and hides the availability label. Estado 0 shows the offer's
		// expiry. Any other value leaves both views as the layout defines them.
		if(estado_cupon==1)
		{
			tv4.setText("Canjeado");
			disponible.setVisibility(View.GONE);
		}
		else if (estado_cupon==0)
		{
			tv4.setText(values.get(position).getOferta().getCaducidad());
		}

		return rowView;
	}

}
