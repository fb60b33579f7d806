/*
 * Shows one saved location using intent extras under the keys "idd", "name", "cnt" and "lst",
 * which LocationViewer fills in. It loads the location's comment from LocationDbAdapter by id, and
 * its save button writes the edited text back. Its menu either deletes the location and restarts
 * the BATT service, or stops that service. The adapter is opened in onCreate and closed in
 * onDestroy.
 */
package com.calroLio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class LocationView extends Activity {
	/**
	 * Stays at the long default of 0 when no extras arrive, and is -1 only when the extras lack
	 * "idd".
	 */
	public long id;
	private TextView name;
	private TextView count;
	private TextView lastSeen;
	private TextView comment;
	private Button save;
	/**
	 * Holds the comment as loaded, or null when no lookup ran; on save it is compared with the
	 * edited text so that an unchanged comment is not rewritten.
	 */
	String origComment;
	
	 // Menu item ids
    private static final int MENU_STOP     = 1;
    private static final int MENU_DELETE  = 0;
    LocationDbAdapter dbHelper;
	   
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.location_view);
        name = (TextView)findViewById(R.id.name);
        count = (TextView)findViewById(R.id.Viewcount);
        lastSeen = (TextView)findViewById(R.id.ViewLastSeen);
        comment = (TextView)findViewById(R.id.ViewComment);
        save = (Button) findViewById(R.id.save);
    	Bundle extras = getIntent().getExtras();
    	
    	if (extras != null) {
    		  // "lst" holds milliseconds since the epoch, as written by LocationViewer from
    		  // getLastSeen().getTime().
    		  id = extras.getLong("idd", -1);
    		  name.setText(extras.getString("name"));
    		  count.setText(""+extras.getInt("cnt"));
    		  Date d =new Date(extras.getLong("lst"));
    		  lastSeen.setText(d.toString());
    	}
        dbHelper = new LocationDbAdapter(this);
        // The adapter must be open before getComment runs below; onDestroy closes it.
        dbHelper.open();
        if (id != -1){
        	origComment = dbHelper.getComment(id);
        	// A null comment, meaning no row or no text, becomes "" so the field starts empty and
        	// the equals check on save has a value to compare.
        	if (origComment == null)
        		origComment = "";
        	comment.setText(origComment);
        }
        save.setOnClickListener(new View.OnClickListener() {
	        	 public void onClick(View v) {
	        		 	String comm = comment.getText().toString();
	        		 	// origComment is null only when no id was loaded, and in that case only
	        		 	// non-empty text is written.
	        		 	if (origComment == null){
	        		 		if (comm != null && !"".equals(comm)){
	        		 			dbHelper.updateComment(id, comment.getText().toString());
	        		 			finish();
	        		 		}else
	        		 			finish();
	        		 	}else if (!origComment.equals(comm)){
	        		 		// The update runs only when the text has changed; for example, a
	        		 		// loaded "" with "desk" typed in writes "desk".
	        		 		dbHelper.updateComment(id, comm);
	        		 	}
	        		 	// Every save path ends the activity.
	        		 	finish();
	        	 }
	         });
        }
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, MENU_DELETE, 0, R.string.menuDelete).setIcon(android.R.drawable.ic_menu_delete);
        menu.add(0, MENU_STOP, 0, R.string.menuStop).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
        return true;
    }
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        super.onMenuItemSelected(featureId, item);
        switch (item.getItemId()) {
        	case MENU_DELETE:
				// deleteLocation removes both the location row and its model rows for this id.
				deleteLocation();
            	// Both services are stopped, then BATT is started again so it runs fresh after the
            	// deletion.
            	this.stopService(new Intent("com.IntelBat.services.BATT").setPackage(getPackageName()));
            	stopService(new Intent("com.IntelBat.services.LOCATION").setPackage(getPackageName()));
            	//restart the service
            	startService(new Intent("com.IntelBat.services.BATT").setPackage(getPackageName()));
            	dbHelper.close();
            	finish();
            	break;
            case MENU_STOP:
            	this.stopService(new Intent("com.IntelBat.services.BATT").setPackage(getPackageName()));
            	Toast.makeText(this, "\u76d1\u89c6\u670d\u52a1\u5df2\u505c\u6b62", Toast.LENGTH_SHORT).show();
            	break;    	
        }
        return true;
    }
    
    private void deleteLocation(){
    	// An id of -1 means no "idd" extra arrived, so nothing is deleted.
    	if (id != -1)
    		dbHelper.deleteLocation(id);
    }
    public void onDestroy(){
    	dbHelper.close();
    	super.onDestroy();
    }
}
