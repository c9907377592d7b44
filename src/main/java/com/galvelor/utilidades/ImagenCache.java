package com.galvelor.utilidades;

import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * The map is not synchronized, so callers on several threads must coordinate access.
 */
public class ImagenCache {

    //Bitmaps guardados en memoria, indexados por clave
    private HashMap<String, Bitmap> cache = new HashMap<>();

    public void insertarImagen(String nombreClave, Bitmap imagen) {
        // Al superar las 50 imágenes se vacía la caché entera
        if (cache.size() > 50) {
            cache.clear();
        }
        // The check runs before the put, so the cache holds at most 51 images.
        cache.put(nombreClave, imagen);
    }

    public Bitmap obtenerImagen(String nombreClave) {
        // Returns null for a key never inserted or dropped by a clear.
        return cache.get(nombreClave);
    }

}
