/*
 * Shows each Notificacion as a row of the fragment_notificacion layout with its title and first
 * text line. Rows in state 0 are marked with a tinted background and a distinct arrow icon.
 */
package com.galvelor.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvelor.R;
import com.galvelor.models.Notificacion;

import java.util.ArrayList;

	public class NotificacionesAdapter extends ArrayAdapter<Notificacion>{

		private final Context context;
		private final ArrayList<Notificacion> values;

		public NotificacionesAdapter(Context context, ArrayList<Notificacion> values) {
			super(context, R.layout.fragment_notificacion, values);
			this.context = context;
			this.values = values;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.fragment_notificacion, parent, false);

			TextView tv1 = (TextView) rowView.findViewById(R.id.nombre_notificacion);
			tv1.setText(values.get(position).getTitulo());
					
			TextView tv2 = (TextView) rowView.findViewById(R.id.texto1_notificacion);
			tv2.setText(values.get(position).getTexto1());
			
			ImageView img = (ImageView) rowView.findViewById(R.id.imageView1);
					
				// Only estado 0 gets the highlight; every other value gets the plain arrow and
				// keeps the layout's own background.
				int estado_noti = values.get(position).getEstado();
			if(estado_noti ==0)
			{
				
			// The tint is set only in this branch, and each row is freshly inflated, so rows in
			// other states never carry it over.
			rowView.setBackgroundColor(0xFFFCF3F6);			
			img.setBackgroundResource(R.drawable.flechita_noti);
			}
			else
			{
				img.setBackgroundResource(R.drawable.flechita);
				
			}
			return rowView;
		}

}
