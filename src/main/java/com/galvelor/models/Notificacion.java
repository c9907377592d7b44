package com.galvelor.models;

public class Notificacion {

	private int id;
	private String titulo;
	private String texto1;
	private String texto2;
	private String imagen;
	private int funcion_boton;
	private int estado;
	private String destino;
	private int referencia;
	private String textoboton;

	public Notificacion() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitulo() {
		return titulo;
	}

	public void setTitulo(String titulo) {
		this.titulo = titulo;
	}

	public String getTexto1() {
		return texto1;
	}

	public void setTexto1(String texto1) {
		this.texto1 = texto1;
	}

	public String getTexto2() {
		return texto2;
	}

	public void setTexto2(String texto2) {
		this.texto2 = texto2;
	}

	public String getImagen() {
		return imagen;
	}

	public void setImagen(String imagen) {
		this.imagen = imagen;
	}

	public int getFuncion_boton() {
		return funcion_boton;
	}

	public void setFuncion_boton(int funcion_boton) {
		this.funcion_boton = funcion_boton;
	}

	public int getEstado() {
		return estado;
	}

	public void setEstado(int estado) {
		this.estado = estado;
	}

	public String getDestino() {
		return destino;
	}

	public void setDestino(String destino) {
		this.destino = destino;
	}

	public int getReferencia() {
		return referencia;
	}

	public void setReferencia(int referencia) {
		this.referencia = referencia;
	}

	public String getTextoboton() {
		return textoboton;
	}

	public void setTextoboton(String textoboton) {
		this.textoboton = textoboton;
	}

}
