/*
 * Shows the start screen and starts the service registered for the action
 * "com.IntelBat.services.BATT", limited to this app's package. Its options menu has four items:
 * one opens LocationViewer, one stops that same service and shows a short toast, one opens the
 * Settings activity, and one shows a dialog with the donate text.
 */
package com.calroLio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

/**
 * @description This class is the MainGUI activity of the program. It starts the battery
 *              monitoring service and additionally set's up how the menu is displayed.
 *
 */
public class BatGUI extends Activity {
	
	// Menu item ids
	public static final int MENU_VIEW     = Menu.FIRST;
    /**
     * The ids count up from Menu.FIRST, so each item gets a distinct id for onMenuItemSelected to
     * switch on.
     */
    public static final int MENU_STOP     = Menu.FIRST + 1;
    public static final int MENU_SETTINGS = Menu.FIRST + 2;
    private static final int MENU_DONATE  = Menu.FIRST + 3;

    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.start);
        // setPackage limits the intent to this app, so only a service here that matches the action
        // can start.
        startService(new Intent("com.IntelBat.services.BATT").setPackage(getPackageName()));
    }
    public void onDestroy(){
    	super.onDestroy();
    }
    
    /**
     * The four items are added in this order, and returning true lets the menu be shown.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(Menu.NONE, MENU_VIEW, Menu.NONE, R.string.menuView)
                .setIcon(android.R.drawable.ic_menu_info_details);
        menu.add(Menu.NONE, MENU_STOP, Menu.NONE, R.string.menuStop)
                .setIcon(android.R.drawable.ic_menu_close_clear_cancel);
        menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, R.string.menuSettings)
        		.setIcon(android.R.drawable.ic_menu_preferences);
        menu.add(Menu.NONE, MENU_DONATE, Menu.NONE, R.string.menuDonate)
        		.setIcon(android.R.drawable.ic_menu_view);
        return true;
    }
    
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // The result of super is ignored, and true is returned for every id, including ids not
        // handled below.
        super.onMenuItemSelected(featureId, item);
        switch (item.getItemId()) {
            case MENU_VIEW:
                viewLocations();
                break;
            case MENU_STOP: 	
            	// The intent is built the same way as in onCreate, so this stops the service that
            	// onCreate started.
            	this.stopService(new Intent("com.IntelBat.services.BATT").setPackage(getPackageName()));
            	Toast.makeText(this, "\u76d1\u89c6\u670d\u52a1\u5df2\u505c\u6b62", Toast.LENGTH_SHORT).show();
            	break;
            case MENU_SETTINGS: 
            	startActivity(new Intent(this, Settings.class));
            	break;
            case MENU_DONATE: displayAbout(); break;
        }

        return true;
    }
    private void displayAbout(){
    	// The OK button has a null listener, so tapping it only dismisses the dialog.
    	new AlertDialog.Builder(this)
    	.setMessage(R.string.donate).setPositiveButton(android.R.string.ok, null).show();
    }
 
    //Start listing locations as child activity
    private void viewLocations(){
    	// LocationViewer is started as a plain activity, and no result is awaited.
    	Intent i = new Intent(this, LocationViewer.class);
    	this.startActivity(i);	
   }

}
