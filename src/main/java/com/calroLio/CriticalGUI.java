/*
 * An activity that only shows the critical layout when it is created.
 */
package com.calroLio;

import android.app.Activity;
import android.os.Bundle;

public class CriticalGUI extends Activity {
	
	public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.critical);

	}
}
