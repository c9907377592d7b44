package com.galvelor.models;

public class Cupon {

	private int id;
	private int estado;
	private int tipo;
	private String generado;
	private String codigo;
	private int caducado;
	private DetalleOferta oferta;

	public Cupon() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getEstado() {
		return estado;
	}

	public void setEstado(int estado) {
		this.estado = estado;
	}

	public int getTipo() {
		return tipo;
	}

	public void setTipo(int tipo) {
		this.tipo = tipo;
	}

	public String getGenerado() {
		return generado;
	}

	public void setGenerado(String generado) {
		this.generado = generado;
	}

	public String getCodigo() {
		return codigo;
	}

	public void setCodigo(String codigo) {
		this.codigo = codigo;
	}

	public int getCaducado() {
		return caducado;
	}

	public void setCaducado(int caducado) {
		this.caducado = caducado;
	}

	public DetalleOferta getOferta() {
		return oferta;
	}

	public void setOferta(DetalleOferta oferta) {
		this.oferta = oferta;
	}

}
