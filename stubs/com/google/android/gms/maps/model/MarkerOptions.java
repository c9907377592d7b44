/*
 * Stand-in for the Google Maps Android API (com.google.android.gms.maps.model.MarkerOptions): the
 * position, title and snippet of a marker, set by chaining.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {

	private LatLng posicion;
	private String titulo;
	private String fragmento;

	public MarkerOptions position(LatLng posicion) {
		this.posicion = posicion;
		return this;
	}

	public MarkerOptions title(String titulo) {
		this.titulo = titulo;
		return this;
	}

	public MarkerOptions snippet(String fragmento) {
		this.fragmento = fragmento;
		return this;
	}

	/** El icono no se pinta: la vista del mapa es una lista de texto. */
	public MarkerOptions icon(BitmapDescriptor icono) {
		return this;
	}

	public LatLng getPosition() {
		return posicion;
	}

	public String getTitle() {
		return titulo;
	}

	public String getSnippet() {
		return fragmento;
	}
}
