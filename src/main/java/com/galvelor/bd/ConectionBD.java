/*
 * Keeps two single-row tables in a local SQLite database: one holds the registered user's id,
 * flag, names and email, and the other holds one province string. Each insert method first counts
 * rows. It inserts only into an empty table and otherwise updates, so a table keeps at most one
 * row when written only through these methods. The readers return a placeholder when a table is
 * empty: a user with id 0 and flag "No", or the string "KO" for the province.
 */
package com.galvelor.bd;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

import com.galvelor.models.UsuarioRegistrado;

public class ConectionBD extends SQLiteOpenHelper{

	public ConectionBD(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		String sql = "CREATE TABLE usuario_registrado (id INTEGER,registrado VARCHAR,nombre VARCHAR,apellidos VARCHAR,email VARCHAR)";
		db.execSQL(sql);	
		// onUpgrade reruns onCreate without dropping provincia_oferta, so this CREATE needs IF NOT
		// EXISTS to avoid failing on a table that already exists.
		sql = "CREATE TABLE IF NOT EXISTS provincia_oferta (provincia VARCHAR)";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
		// Only usuario_registrado is dropped, so a version bump clears the stored user but keeps
		// the province row.
		String sql = "DROP TABLE IF EXISTS usuario_registrado";
	    db.execSQL(sql);
	    onCreate(db);
	}
	
   public void deleteUser()
   {
	   SQLiteDatabase bd = this.getWritableDatabase();
	   if(bd != null)
	   {
		   // Empties the user table; afterwards getRegistroUsuario returns the id 0 placeholder
		   // and the next insertRegistroUsuario inserts a new row.
		   String sql = "DELETE from usuario_registrado";
		   bd.execSQL(sql);
	   }
	   
   }
	
	public UsuarioRegistrado getRegistroUsuario()
	{
		int numeroUsuarios = this.getNumberRegisters();
		SQLiteDatabase bd = this.getWritableDatabase();
		UsuarioRegistrado UR = null;
		
		if(numeroUsuarios == 0)
		{
			UR = new UsuarioRegistrado(0,"No","","","");
		}
		else
		{
			if(bd != null)
			{
			    Cursor c=bd.rawQuery("SELECT * FROM usuario_registrado", null);
			    // If several rows exist, each iteration overwrites UR, so the last row read is the
			    // one returned.
			    while(c.moveToNext())
			    {
			    	UR = new UsuarioRegistrado(c.getInt(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4));
			    }
			    c.close();
			}
			
		}
		return UR;
	}
	
	public void updateRegistroUsuario(UsuarioRegistrado valor)
	{
		SQLiteDatabase bd = this.getWritableDatabase();
		if(bd != null)
		{
		    // The UPDATE touches a row only when its id equals valor.getId(): with a stored id 5,
		    // updating with id 7 changes nothing.
		    String sql = "UPDATE usuario_registrado SET registrado=?,nombre=?,apellidos=?,email=? WHERE id="+valor.getId();
			bd.execSQL(sql, new Object[]{String.valueOf(valor.getValor_registrado()), String.valueOf(valor.getNombre()), String.valueOf(valor.getApellidos()), String.valueOf(valor.getEmail())});
		}
	}
	
	public void insertRegistroUsuario(UsuarioRegistrado valor)
	{
		int numeroUsuarios = this.getNumberRegisters();
		SQLiteDatabase bd = this.getWritableDatabase();
		if(bd != null)
		{
			
			if(numeroUsuarios == 0)
			{
				String sql = "INSERT INTO usuario_registrado (id,registrado,nombre,apellidos,email) VALUES (" + valor.getId()+ ",?,?,?,?)";
				bd.execSQL(sql, new Object[]{String.valueOf(valor.getValor_registrado()), String.valueOf(valor.getNombre()), String.valueOf(valor.getApellidos()), String.valueOf(valor.getEmail())});
			}
			else
			{
				this.updateRegistroUsuario(valor);
			}
		}
	}
	
	public int getNumberRegisters()
	{
		SQLiteDatabase bd = this.getWritableDatabase();
		int numRegistros = 0;
		if(bd != null)
		{
			Cursor c=bd.rawQuery("SELECT * FROM usuario_registrado", null);
			// getCount() is the cursor's total row count, so assigning it on any row yields that
			// count; with no rows the loop never runs and 0 is returned.
			while(c.moveToNext())
			{
				numRegistros = c.getCount();
			}
			c.close();
		}
		return numRegistros;
	}
	
	
	public void insertProvincia(String valor)
	{
		int numeroProvincia = this.getNumberProvincias();
		SQLiteDatabase bd = this.getWritableDatabase();
		if(bd != null)
		{
			
			if(numeroProvincia == 0)
			{
				String sql = "INSERT INTO provincia_oferta (provincia) VALUES (?)";
				bd.execSQL(sql, new Object[]{String.valueOf(valor)});
			}
			else
			{
				this.updateProvincia(valor);
			}
		}
	}
	
	public void updateProvincia(String valor)
	{
		SQLiteDatabase bd = this.getWritableDatabase();
		if(bd != null)
		{
		    // There is no WHERE clause, so every row in provincia_oferta gets the new value.
		    String sql = "UPDATE provincia_oferta SET provincia=?";
			bd.execSQL(sql, new Object[]{String.valueOf(valor)});
		}
	}
	
	public int getNumberProvincias()
	{
		SQLiteDatabase bd = this.getWritableDatabase();
		int numRegistros = 0;
		if(bd != null)
		{
			Cursor c=bd.rawQuery("SELECT * FROM provincia_oferta", null);
			while(c.moveToNext())
			{
				numRegistros = c.getCount();
			}
			c.close();
		}
		return numRegistros;
	}
	
	public String getProvincia()
	{
		int numeroProvincias = this.getNumberProvincias();
		String provincia = "";
		SQLiteDatabase bd = this.getWritableDatabase();
		
		if(numeroProvincias == 0)
		{
			provincia = "KO";
		}
		else
		{
			if(bd != null)
			{
			    Cursor c=bd.rawQuery("SELECT * FROM provincia_oferta", null);
			    while(c.moveToNext())
			    {
			    	provincia = c.getString(0);
			    }
			    c.close();
			}
			
		}
		return provincia;
	}
}
