package com.galvelor.models;

public class UsuarioRegistrado {

	private int id;
	//"Si" cuando hay sesion iniciada, "No" en caso contrario
	private String valor_registrado;
	private String nombre;
	private String apellidos;
	private String email;

	public UsuarioRegistrado(int id, String valor_registrado, String nombre, String apellidos, String email) {
		this.id = id;
		this.valor_registrado = valor_registrado;
		this.nombre = nombre;
		this.apellidos = apellidos;
		this.email = email;
	}

	public UsuarioRegistrado(int id, String nombre, String apellidos, String email) {
		this.id = id;
		this.nombre = nombre;
		this.apellidos = apellidos;
		this.email = email;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getValor_registrado() {
		return valor_registrado;
	}

	public void setValor_registrado(String valor_registrado) {
		this.valor_registrado = valor_registrado;
	}

	public String getNombre() {
		return nombre;
	}

	public void setNombre(String nombre) {
		this.nombre = nombre;
	}

	public String getApellidos() {
		return apellidos;
	}

	public void setApellidos(String apellidos) {
		this.apellidos = apellidos;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

}
