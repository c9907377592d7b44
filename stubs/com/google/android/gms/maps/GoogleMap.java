/*
 * Stand-in for the Google Maps Android API (com.google.android.gms.maps.GoogleMap): no map tiles
 * here, it only keeps the markers added to it and has its SupportMapFragment list them as text.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;

	private final SupportMapFragment fragmento;
	private final List<MarkerOptions> marcadores = new ArrayList<MarkerOptions>();

	GoogleMap(SupportMapFragment fragmento) {
		this.fragmento = fragmento;
	}

	/**
	 * Returns nothing here, while the real method returns the Marker it adds.
	 */
	public void addMarker(MarkerOptions opciones) {
		marcadores.add(opciones);
		fragmento.pintarMarcadores();
	}

	public void moveCamera(CameraUpdate actualizacion) {
		// Sin mapa real no hay cámara que mover: la vista es la lista de marcadores
	}

	/** One paragraph per marker: title, snippet and "(lat, lng)". */
	String describirMarcadores() {
		StringBuilder texto = new StringBuilder();
		for (MarkerOptions marcador : marcadores) {
			if (texto.length() > 0) {
				texto.append("\n\n");
			}
			texto.append(marcador.getTitle()).append('\n')
					.append(marcador.getSnippet()).append('\n')
					.append('(').append(marcador.getPosition().latitude)
					.append(", ").append(marcador.getPosition().longitude).append(')');
		}
		return texto.toString();
	}
}
