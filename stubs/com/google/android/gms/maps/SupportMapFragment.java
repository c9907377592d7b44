/*
 * Stand-in for the Google Maps Android API (com.google.android.gms.maps.SupportMapFragment): its
 * view is a plain TextView listing each marker's title, snippet and position, so the screen shows
 * what the map would mark.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SupportMapFragment extends Fragment {

	private GoogleMap mapa;
	private TextView vista;

	/** Works before the fragment has a view: the markers stay in the map until it is drawn. */
	public final GoogleMap getMap() {
		if (mapa == null) {
			mapa = new GoogleMap(this);
		}
		return mapa;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		vista = new TextView(getActivity());
		pintarMarcadores();
		return vista;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		vista = null;
	}

	void pintarMarcadores() {
		if (vista != null) {
			vista.setText(getMap().describirMarcadores());
		}
	}
}
