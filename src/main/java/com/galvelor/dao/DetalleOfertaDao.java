/*
 * Declares an empty public class with no fields or methods.
 */
package com.galvelor.dao;

public class DetalleOfertaDao {}
