/*
 * Stand-in for the Google Maps Android API (com.google.android.gms.maps.CameraUpdate): holds the
 * camera position it was made for.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

	final CameraPosition posicion;

	CameraUpdate(CameraPosition posicion) {
		this.posicion = posicion;
	}
}
