/*
 * Lists every saved location by name. onCreate opens the adapter, and loadModels rebuilds one
 * LocationModel per location row from its model rows and keys it by name. setGui then binds a
 * second cursor over the same table to the list. Tapping a row finds the model by the name shown
 * in that row and opens LocationView with the model's id, name, count and last-use time. The
 * adapter is closed in onDestroy.
 */
package com.calroLio;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;
import java.util.HashMap;

public class LocationViewer extends ListActivity {
	private LocationDbAdapter dbhelper;
	/**
	 * Maps each location name to its model and is filled only by loadModels; clicks find entries
	 * by the text shown in a row.
	 */
	private HashMap<String, LocationModel> locations;


	// Menu item ids
	public static final int MENU_ADD = 0;
	public static final int MENU_STOP = 2;
	public static final int MENU_MYLOCATION = 1;



	private boolean registered;

	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.location_list);
		dbhelper = new LocationDbAdapter(this);
		// The adapter must be open before loadModels and setGui, because both query through it.
		dbhelper.open();
		locations = new HashMap<String, LocationModel>();
		// loadModels runs first because it deletes locations that have no model rows, so setGui's
		// later query no longer lists them.
		loadModels();
		setGui();
		this.setTitle(this.getString(R.string.locationsTitle));
	}
	@Override
	public void onPause(){
		super.onPause();
	}
	@Override
	public void onStop() { 
		super.onStop();
	}

	@Override
	public void onDestroy() {
		dbhelper.close();
		super.onDestroy();
	}
	
	private void loadModels() {
		Cursor c = dbhelper.fetchAllLocations();
		// An empty table leaves the map empty.
		if (c != null && c.getCount() != 0) {
			c.moveToFirst();
			// The column indexes are looked up once, before the loop, and reused for every row.
			int idCol = c.getColumnIndex(LocationDbAdapter.KEY_ROWID);
			int nameCol = c
					.getColumnIndex(LocationDbAdapter.KEY_LOCATION_NAME);
			int lastUseCol = c.getColumnIndex(LocationDbAdapter.KEY_LASTUSE);
			int numLocatedCol = c.getColumnIndex(LocationDbAdapter.KEY_NUMLOCATED);
			do {
				long id = c.getLong(idCol);
				String name = c.getString(nameCol);
				String time = c.getString(lastUseCol);
				LocationModel model = loadModelFromDb(id);
				// last_use holds milliseconds as text and is parsed into a Date; for example,
				// "5000" gives 5000 ms after the epoch.
				Date d =new Date(Long.parseLong(time));
				model.setCount(c.getInt(numLocatedCol));
				model.setLastSeen(d);
				model.setLocationName(name);
				model.setId(id);
				// A later row with the same name replaces the earlier entry.
				locations.put(name, model);
			} while (c.moveToNext());
		}
		if (c != null)
			c.close();
	}

	private LocationModel loadModelFromDb(long id) {
		Cursor c = dbhelper.fetchLocationModel(id);
		LocationModel t = new LocationModel();
		if (c != null && c.getCount() != 0) {
			c.moveToFirst();
			int bssidCol = c.getColumnIndex(LocationDbAdapter.KEY_BSSID);
			int avgCol = c.getColumnIndex(LocationDbAdapter.KEY_AVG_VALUE);
			int maxCol = c.getColumnIndex(LocationDbAdapter.KEY_MAX_VALUE);
			int minCol = c.getColumnIndex(LocationDbAdapter.KEY_MIN_VALUE);
			int conn = c.getColumnIndex(LocationDbAdapter.KEY_CONNECTED);
			do {
				WifiNetwork w = new WifiNetwork(c.getString(bssidCol));
				w.setAverageVal(c.getDouble(avgCol));
				// The min and max values are read through the same key constants that
				// storeSingleModel writes with, so each value comes back through the setter
				// matching the slot it was stored from.
				w.setMaxValue(c.getInt(maxCol));
				w.setMinValue(c.getInt(minCol));
				w.setConnected(c.getInt(conn));
				t.addNetwork(w);
			} while (c.moveToNext());
			c.close();
		} else {
			// A location with no model rows is reported in a toast with its id and removed from
			// the database, but loadModels still maps the empty model this method returns.
			Toast.makeText(this, "此位置没有条目"+" " + id, Toast.LENGTH_SHORT).show();
			dbhelper.deleteLocation(id);
			if (c != null)
				c.close();
		}
		return t;
	}

	private void setGui() {
		Cursor c = dbhelper.fetchAllLocations();
		if (c != null && c.getCount() != 0) {
			// The activity takes over this cursor's lifecycle, so it stays open for as long as the
			// adapter uses it.
			startManagingCursor(c);
			String[] from = new String[] {
					LocationDbAdapter.KEY_LOCATION_NAME
			};

			// Binds the name column to the text1 view of each location_row.
			int[] to = new int[] { R.id.text1 };
			SimpleCursorAdapter adapter =
					new SimpleCursorAdapter(this,
							R.layout.location_row, c,
							from, to);
			this.setListAdapter(adapter);
		} else if (c != null) {
			// When there are no rows, the cursor is closed and no adapter is set, so the list
			// stays empty.
			c.close();
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// No items are added; returning true still lets the menu be shown.
		return true;

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		TextView tv = (TextView) v.findViewById(R.id.text1);
		if (tv != null){
			// Looks up the model by the name shown in the clicked row; a row with no matching
			// model does nothing.
			LocationModel model = locations.get(tv.getText());
			if (model != null) {
				Intent mIntent = new Intent(this, LocationView.class);
				Bundle extras = new Bundle();
				// These keys match the ones LocationView reads in its onCreate.
				extras.putLong("idd", model.getId());
				extras.putString("name", tv.getText().toString());
				extras.putInt("cnt", model.getCount());
				extras.putLong("lst", model.getLastSeen().getTime());
				mIntent.putExtras(extras);
				startActivity(mIntent);
			}
		}
	}

	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		super.onMenuItemSelected(featureId, item);

		switch (item.getItemId()) {

		
		}
		// Returns true for every item.
		return true;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only passes the result on to super.
		super.onActivityResult(requestCode, resultCode, intent);
	}
}
