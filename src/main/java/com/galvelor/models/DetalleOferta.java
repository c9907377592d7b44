package com.galvelor.models;

public class DetalleOferta {

	private int id;
	private String titulo;
	private String descripcion;
	private String condiciones;
	private String incluye;
	private String caducidad;
	private String imagen;
	private String precioantes;
	private String precioahora;
	private int descuento;
	private int unidades;
	private double distancia;
	private double latitud;
	private double longitud;
	private int tipo;
	private int numOFertasGrupo;
	private Empresa empresa;

	public DetalleOferta() {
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

	public String getDescripcion() {
		return descripcion;
	}

	public void setDescripcion(String descripcion) {
		this.descripcion = descripcion;
	}

	public String getCondiciones() {
		return condiciones;
	}

	public void setCondiciones(String condiciones) {
		this.condiciones = condiciones;
	}

	public String getIncluye() {
		return incluye;
	}

	public void setIncluye(String incluye) {
		this.incluye = incluye;
	}

	public String getCaducidad() {
		return caducidad;
	}

	public void setCaducidad(String caducidad) {
		this.caducidad = caducidad;
	}

	public String getImagen() {
		return imagen;
	}

	public void setImagen(String imagen) {
		this.imagen = imagen;
	}

	public String getPrecioantes() {
		return precioantes;
	}

	public void setPrecioantes(String precioantes) {
		this.precioantes = precioantes;
	}

	public String getPrecioahora() {
		return precioahora;
	}

	public void setPrecioahora(String precioahora) {
		this.precioahora = precioahora;
	}

	public int getDescuento() {
		return descuento;
	}

	public void setDescuento(int descuento) {
		this.descuento = descuento;
	}

	public int getUnidades() {
		return unidades;
	}

	public void setUnidades(int unidades) {
		this.unidades = unidades;
	}

	public double getDistancia() {
		return distancia;
	}

	public void setDistancia(double distancia) {
		this.distancia = distancia;
	}

	public double getLatitud() {
		return latitud;
	}

	public void setLatitud(double latitud) {
		this.latitud = latitud;
	}

	public double getLongitud() {
		return longitud;
	}

	public void setLongitud(double longitud) {
		this.longitud = longitud;
	}

	public int getTipo() {
		return tipo;
	}

	public void setTipo(int tipo) {
		this.tipo = tipo;
	}

	public int getNumOFertasGrupo() {
		return numOFertasGrupo;
	}

	public void setNumOFertasGrupo(int numOFertasGrupo) {
		this.numOFertasGrupo = numOFertasGrupo;
	}

	public Empresa getEmpresa() {
		return empresa;
	}

	public void setEmpresa(Empresa empresa) {
		this.empresa = empresa;
	}

}
