/*
 * Shows and edits the battery alert level and a daily start and end time, stored in the default
 * shared preferences under the KEY_ constants. onCreate wires the views and then loadSettings
 * fills them. The radio listener keeps the level text in step with the chosen preset. onStop
 * parses and clamps the level and saves all five values. It then stops both background services
 * and starts the battery service again so that it reloads the new values.
 */
package com.calroLio;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TimePicker;

import com.calroLio.services.BattAppService;

public class Settings extends Activity {
	
	/**
	 * These string values are the stored preference names, read here and by BattAppService;
	 * changing one leaves values saved under the old name unread.
	 */
	public static final String KEY_START_HOUR = "shr";
	public static final String KEY_START_MIN = "smn";
	public static final String KEY_END_MIN = "emn";
	public static final String KEY_END_HOUR = "ehr";
	public static final String KEY_ALERT_LEVEL = "lvl";
	
	public static final int DEFAULT_START_HOUR = 9;
	public static final int DEFAULT_START_MIN = 0;
	
	public static final int DEFAULT_END_HOUR = 21;
	public static final int DEFAULT_END_MIN = 0;
	
	private TimePicker startTime;
	private TimePicker endTime;
	private EditText alertLevelText;
	private RadioGroup alertLevel;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		startTime = (TimePicker) findViewById(R.id.startTime);
		endTime = (TimePicker) findViewById(R.id.endTime);
		alertLevelText = (EditText) findViewById(R.id.levelText);
		alertLevelText.setSingleLine(true);
		alertLevel = (RadioGroup) findViewById(R.id.alertLevel);
		// A preset writes the level with a trailing percent sign and locks the field; the custom
		// button only unlocks it, so whatever text is there stays for the user to edit.
		alertLevel.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				Log.i("Check changed, the id is ",Integer.toString(checkedId));
				switch(checkedId)
				{
					case R.id.level60:
						alertLevelText.setText("60%");
						alertLevelText.setEnabled(false);
						 break;
					case R.id.level40:
						alertLevelText.setText("40%");
						alertLevelText.setEnabled(false);
						break;
					case R.id.level20:
						alertLevelText.setText("20%");
						alertLevelText.setEnabled(false);
						break;
					case R.id.levelCustom:
						alertLevelText.setEnabled(true);
						break;
				}
			}
		});
		loadSettings();
	}
	
	private void loadSettings()
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		int level=settings.getInt(KEY_ALERT_LEVEL, BattAppService.DEFAULT_LEVEL);
		// The field is locked by default and only the custom branch below unlocks it. Calling
		// check fires the listener above when the selection changes, which writes e.g. "20%"; the
		// setText right after replaces it with "20".
		alertLevelText.setEnabled(false);
		switch(level)
		{
			case 20:
				alertLevel.check(R.id.level20);
				alertLevelText.setText("20");
				break;
			case 40:
				alertLevel.check(R.id.level40);
				alertLevelText.setText("40");
				break;
			case 60:
				alertLevel.check(R.id.level60);
				alertLevelText.setText("60");
				break;
			default:
				alertLevel.check(R.id.levelCustom);
				alertLevelText.setText(""+level);
				alertLevelText.setEnabled(true);
		}
		startTime.setCurrentHour(settings.getInt(KEY_START_HOUR, DEFAULT_START_HOUR));
		startTime.setCurrentMinute(settings.getInt(KEY_START_MIN, DEFAULT_START_MIN));
		endTime.setCurrentHour(settings.getInt(KEY_END_HOUR, DEFAULT_END_HOUR));
		endTime.setCurrentMinute(settings.getInt(KEY_END_MIN, DEFAULT_END_MIN));
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor e =settings.edit();
		// Kept at the default level when the text is empty or not a number.
		int op = BattAppService.DEFAULT_LEVEL;
		try
		{
			// The preset radio buttons show the level with a trailing "%"
			op = Integer.parseInt(alertLevelText.getText().toString().replace("%", ""));
		}catch(Exception ignored)
		{
		}
		// The level is clamped to 10..100: "5" saves 10, "150" saves 100, and unparsable text
		// keeps 40 from DEFAULT_LEVEL.
		if(op<10)
		{
			op = 10;
		}
		if(op>100)
		{
			op =100;
		}
		e.putInt(KEY_ALERT_LEVEL, op);
		e.putInt(KEY_START_HOUR, startTime.getCurrentHour());
		e.putInt(KEY_START_MIN, startTime.getCurrentMinute());
		e.putInt(KEY_END_HOUR, endTime.getCurrentHour());
		e.putInt(KEY_END_MIN, endTime.getCurrentMinute());
		e.commit();
		// Stopping and then starting the battery service makes its onStart run again, and that
		// re-reads the values just committed; commit writes synchronously, so they are stored
		// first.
		stopService(new Intent("com.IntelBat.services.BATT").setPackage(getPackageName()));
		stopService(new Intent("com.IntelBat.services.LOCATION").setPackage(getPackageName()));
		startService(new Intent("com.IntelBat.services.BATT").setPackage(getPackageName()));
	}
}
