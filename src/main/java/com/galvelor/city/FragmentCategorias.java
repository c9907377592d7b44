/*
 * Shows a fixed grid of eight categories and opens FragmentPrincipal for the tapped one.
 * Connectivity is checked when the view is built and again on every tap. When offline at build
 * time, the grid gets no adapter and no listener, and only a notice is shown.
 */
package com.galvelor.city;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;

import com.galvelor.R;
import com.galvelor.adapters.CategoriaAdapter;
import com.galvelor.models.Categoria;
import com.galvelor.utilidades.Utilidades;

import java.util.ArrayList;

public class FragmentCategorias extends Fragment{
	public GridView categorias;
	boolean internet;
	public ArrayList<Categoria> categoriasDisponibles;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getActivity().setTitle("Categorías");
		// The empty list is replaced at once by the one createCategories builds.
		categoriasDisponibles= new ArrayList<Categoria>();
		categoriasDisponibles=createCategories();
		View v = inflater.inflate(R.layout.fragment_categorias, container, false);
		internet=Utilidades.isOnline(getActivity());
	    if (!internet){
			DialogFragmentAviso fragment1 = new DialogFragmentAviso();
			fragment1.setFragmenteNombre("¡Ups!");
			fragment1.setFragmentMensaje(Utilidades.messageNoConexion());
			fragment1.setIcono(R.drawable.ico_ko);
			fragment1.show(getFragmentManager(), "");
		}else{
			categorias= (GridView)v.findViewById(R.id.lista_categorias);
			categorias.setAdapter(new CategoriaAdapter(getActivity(), categoriasDisponibles));
			categorias.setOnItemClickListener(new OnItemClickListener() {
		        @Override
		        public void onItemClick(AdapterView<?> arg0, View arg1,int arg2, long arg3) {
		        	
		        	// Connectivity is checked again on each tap, because the first check only
		        	// covered building the view.
		        	internet=Utilidades.isOnline(getActivity());
		    	    if (!internet){
		    			DialogFragmentAviso fragment1 = new DialogFragmentAviso();
		    			fragment1.setFragmenteNombre("¡Ups!");
		    			fragment1.setFragmentMensaje(Utilidades.messageNoConexion());
		    			fragment1.setIcono(R.drawable.ico_ko);
		    			fragment1.show(getFragmentManager(), "");
		    		}else{
		 
			        	Bundle bundle = new Bundle();
	
						// The value sent is the category's own id, not the grid position. Tapping
						// the fourth cell (position 3) sends 8, for Formación.
						bundle.putInt("idCategoria",
								((Categoria)arg0.getItemAtPosition(arg2)).getId());
	
			        	
						Fragment fragment = new FragmentPrincipal();
						fragment.setArguments(bundle);
						
				        FragmentManager fragmentManager = getFragmentManager();
				        // The grid is replaced in content_frame under the tag "Cerca de ti", and
				        // no addToBackStack call is made in this chain.
				        fragmentManager.beginTransaction()
				                       .replace(R.id.content_frame, fragment, "Cerca de ti")
				                       .commit();
				        
		    		}
		
		        }
		    });
		}
		
		return v;
	}
	
	/**
	 * The list order is the grid order, and ids do not follow it: id 8 sits fourth, between 3 and
	 * 4.
	 */
	public ArrayList<Categoria> createCategories(){

        ArrayList<Categoria> categorias = new ArrayList<Categoria>();
        
        categorias.add(new Categoria(1, 
        							"Comer", 
        							R.drawable.comer));
        
        categorias.add(new Categoria(2, 
				"Belleza", 
				R.drawable.belleza));
        
        categorias.add(new Categoria(3, 
				"Deportes", 
				R.drawable.deportes));
        
        categorias.add(new Categoria(8, 
				"Formación", 
				R.drawable.formacion));
        
        categorias.add(new Categoria(4, 
				"Ocio", 
				R.drawable.ocio));
        
        categorias.add(new Categoria(5, 
				"Servicios", 
				R.drawable.servicios));
        
        categorias.add(new Categoria(6, 
				"Compras", 
				R.drawable.compras));
        
        categorias.add(new Categoria(7, 
				"Viajes", 
				R.drawable.viajar));
        
        return categorias;   
    }


}
