package com.example.gnpush;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

public class MainActivity {

	    public MainActivity() {
		throw new Error("Unresolved compilation problems: \n"
				+ "\tThe import android.support.v7 cannot be resolved\n"
				+ "\tActionBarActivity cannot be resolved to a type\n"
				+ "\tThe method onCreate(Bundle) of type MainActivity must override or implement a supertype method\n"
				+ "\tActionBarActivity cannot be resolved to a type\n"
				+ "\tR cannot be resolved to a variable\n"
				+ "\tThe method onCreateOptionsMenu(Menu) of type MainActivity must override or implement a supertype method\n"
				+ "\tThe method getMenuInflater() is undefined for the type MainActivity\n"
				+ "\tR cannot be resolved to a variable\n"
				+ "\tThe method onOptionsItemSelected(MenuItem) of type MainActivity must override or implement a supertype method\n"
				+ "\tR cannot be resolved to a variable\n"
				+ "\tActionBarActivity cannot be resolved to a type\n");
	}

	protected void onCreate(Bundle savedInstanceState) {
		throw new Error("Unresolved compilation problems: \n"
				+ "\tThe method onCreate(Bundle) of type MainActivity must override or implement a supertype method\n"
				+ "\tActionBarActivity cannot be resolved to a type\n"
				+ "\tR cannot be resolved to a variable\n");
	}


	public boolean onCreateOptionsMenu(Menu menu) {
		throw new Error("Unresolved compilation problems: \n"
				+ "\tThe method onCreateOptionsMenu(Menu) of type MainActivity must override or implement a supertype method\n"
				+ "\tThe method getMenuInflater() is undefined for the type MainActivity\n"
				+ "\tR cannot be resolved to a variable\n");
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		throw new Error("Unresolved compilation problems: \n"
				+ "\tThe method onOptionsItemSelected(MenuItem) of type MainActivity must override or implement a supertype method\n"
				+ "\tR cannot be resolved to a variable\n"
				+ "\tActionBarActivity cannot be resolved to a type\n");
	}
	
}
