package com.galvelor.models;

import java.io.Serializable;

public class Categoria implements Serializable {

	private int id;
	private String nombre;
	//Recurso drawable de la imagen de la categoria
	private int id_imagen;

	public Categoria(int id, String nombre, int id_imagen) {
		this.id = id;
		this.nombre = nombre;
		this.id_imagen = id_imagen;
	}

	public int getId() {
		return id;
	}

	public String getNombre() {
		return nombre;
	}

	public int getId_imagen() {
		return id_imagen;
	}

}
