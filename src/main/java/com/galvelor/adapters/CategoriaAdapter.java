/*
 * Binds a list of Categoria objects to rows built from the fragment_categoria layout, one row per
 * list position. Each getView call inflates a fresh row, then sets the category name as the label
 * and the category's image id as the background of the detail image.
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
import com.galvelor.models.Categoria;

import java.util.ArrayList;

public class CategoriaAdapter extends ArrayAdapter<Categoria> {
	
	private final Context context;
	  private final ArrayList<Categoria> values;


	/**
	 * objects is both kept in values and handed to the superclass, so getView reads the same list
	 * the adapter counts.
	 */
	public CategoriaAdapter(Context context, ArrayList<Categoria> objects) {
		
		super(context, R.layout.fragment_categoria, objects);
		this.context = context;
		this.values = objects;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		
		  LayoutInflater inflater = (LayoutInflater) context
		        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    View rowView = inflater.inflate(R.layout.fragment_categoria, parent, false);
		    TextView nombre_categoria = (TextView) rowView.findViewById(R.id.nombre_categoria);
		    nombre_categoria.setText(values.get(position).getNombre());
		    
		    ImageView imagen= (ImageView) rowView.findViewById(R.id.detalleImagen);
		    // getId_imagen must return a drawable resource id, because setBackgroundResource
		    // resolves the value as one.
		    imagen.setBackgroundResource(values.get(position).getId_imagen());
		    
		    return rowView;
	}
	
	

}
