/*
 * Serializable model that holds one list of Categoria objects.
 */
package com.galvelor.models;

import java.io.Serializable;
import java.util.List;

public class Categorias implements Serializable {

    List<Categoria> lista_categorias;

}
