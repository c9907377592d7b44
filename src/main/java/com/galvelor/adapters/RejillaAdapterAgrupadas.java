/*
 * Renders offers for a grid in the grouped layout family, following the same field rules as
 * RejillaAdapter; the screen size in inches picks between the xlarge and the standard grouped row.
 * Each row gets its discount, prices, title, a stock notice, an image and the distance from its
 * DetalleOferta. Images are looked up in the ImagenCache shared with the caller, and a miss starts
 * a DownloadImageTask that displays the bitmap when done and caches it by URL.
 */
package com.galvelor.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galvelor.R;
import com.galvelor.models.DetalleOferta;
import com.galvelor.utilidades.ImagenCache;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public class RejillaAdapterAgrupadas extends ArrayAdapter<DetalleOferta> {

	
	private final Context context;
	  private final ArrayList<DetalleOferta> values;
	  private ImagenCache img;
	  /**
	   * Must be non-null, because the comparisons in getView unbox it. For example, 7.0 and 12.0
	   * both pick the xlarge grouped row, while 4.5 picks the standard one.
	   */
	  private Double pulgadas;
	  
	public RejillaAdapterAgrupadas(Context context, ArrayList<DetalleOferta> values, ImagenCache img, Double pulgadas) {
		super(context, R.layout.layout_rejilla_agrupadas, values);
	    this.context = context;
	    this.values = values;
	    this.img=img;
	    this.pulgadas=pulgadas;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		 LayoutInflater inflater = (LayoutInflater) context
			        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 
		 View rowView;
		 
		 // As in RejillaAdapter: 6.5 and above use the xlarge grouped layout.
		 if((pulgadas<9) && (pulgadas>=6.5))
		 {
			 rowView = inflater.inflate(R.layout.layout_rejilla_xlarge_agrupadas, parent, false);
		 }
		 else if(pulgadas>=9)
		 {
			 rowView = inflater.inflate(R.layout.layout_rejilla_xlarge_agrupadas, parent, false);
		 }
		 else
		 {
			rowView = inflater.inflate(R.layout.layout_rejilla_agrupadas, parent, false);
		 }
		    		 
		
		    TextView tv1 = (TextView) rowView.findViewById(R.id.tv_descuento);
		    int descuento= values.get(position).getDescuento();
		    // A zero discount collapses the badge to width 0; otherwise the value is shown with a
		    // percent sign, so 40 appears as "40%".
		    if(descuento==0)
		    {
		    	tv1.setVisibility(View.INVISIBLE);
		    	tv1.setWidth(0);
		    }
		    else
		    {
		    	tv1.setText(descuento+"%"); 
		    	
		    }	
		
		    
		    TextView tv2 = (TextView) rowView.findViewById(R.id.tv_precio_inicial);
		    String precio_inicial = values.get(position).getPrecioantes();
		    // Precondition: getPrecioantes is not null. An empty string or "0€" hides the old
		    // price; anything else is shown crossed out.
		    if(!(precio_inicial.equals("")|| precio_inicial.equals("0€")))
		    {
		    	tv2.setText(precio_inicial);
		    	tv2.setPaintFlags(tv2.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG); 
		    }
		    else
		    {
		    	tv2.setVisibility(View.INVISIBLE); 
		    	tv2.setWidth(0);
		    }		    
		  
		    
		    TextView tv3 = (TextView) rowView.findViewById(R.id.tv_precio_final);
		    tv3.setText(values.get(position).getPrecioahora());	 
		    
		    TextView tv4 = (TextView) rowView.findViewById(R.id.tv_desc_oferta);
		    tv4.setText(values.get(position).getTitulo());
		    
		    TextView tv5 = (TextView) rowView.findViewById(R.id.NumeroUnidades);
		    tv5.setVisibility(View.INVISIBLE);
		    // Shown only for a count from 1 to 9; a count of 3 gives "¡Sólo 3 disponibles!".
		    if((values.get(position).getUnidades())>0 && (values.get(position).getUnidades())<10)
		    {
		    	
		    tv5.setText("¡Sólo "+values.get(position).getUnidades()+ " disponibles!");
		    tv5.setVisibility(View.VISIBLE);
		    }

		    	ImageView iv = (ImageView) rowView.findViewById(R.id.detalleImagen);
		    	ProgressBar pb = (ProgressBar) rowView.findViewById(R.id.indicadorImagen);
				pb.setVisibility(View.INVISIBLE);
		    	
				   // A cache hit by image URL sets the bitmap directly; on a miss the progress bar
				   // stays visible until onPostExecute hides it.
				   if (img.obtenerImagen(values.get(position).getImagen()) != null)
				   {
					   iv.setImageBitmap(img.obtenerImagen(values.get(position).getImagen()));	
				   }
				   else
				   {
						pb.setVisibility(View.VISIBLE);
						new DownloadImageTask(iv, pb, values.get(position).getImagen()).
					      execute(values.get(position).getImagen());
					   

				   }		    
		    
		    // Distancia
		    
		    TextView distancia = (TextView) rowView.findViewById(R.id.tvdistancia);
		    // A distance that is not positive removes the label with GONE. Values from 1 km up
		    // print as the raw double followed by " km". Smaller values become metres, truncated
		    // by the int cast, so 0.25 gives "250 m".
		    if(values.get(position).getDistancia()>0)
		    {
		    	if(values.get(position).getDistancia()>=1)
		    	{
			    	distancia.setText(values.get(position).getDistancia() + " km");
			    	
		    	}
		    	else
		    	{
		    		double metros = values.get(position).getDistancia()*1000;
		    		distancia.setText((int)metros + " m");
		    	}
		    	
		    }
		    else
		    {
		    	distancia.setVisibility(View.GONE);
		    }
		    
		    return rowView;
		   
		
	}
	
	
	 /**
	  * Downloads a single bitmap in the background; the cache key is the URL given to the
	  * constructor, not the execute argument.
	  */
	 private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		    ImageView bmImage;
		    ProgressBar pb;
		    String urlImagen;

		    public DownloadImageTask(ImageView bmImage, ProgressBar pb, String url) {
		        this.bmImage = bmImage;
		        this.pb = pb;
		        this.urlImagen = url;
		    }

		    protected Bitmap doInBackground(String... urls) {
		        String urldisplay = urls[0];
		        Bitmap imagen = null;
		        
		        try {
		            InputStream in = new URL(urldisplay).openStream();
		            try {
		                imagen = BitmapFactory.decodeStream(in);
		            } finally {
		                in.close();
		            }
		        } catch (Exception e) {
		        }
		        return imagen;
		    }

		    /**
		     * Runs on the UI thread, so it may update the ImageView and progress bar captured when
		     * the row was built.
		     */
		    protected void onPostExecute(Bitmap result) {
		        bmImage.setImageBitmap(result);
		        img.insertarImagen(urlImagen, result);
		        pb.setVisibility(View.GONE);
		        
		    }
		} 

}
