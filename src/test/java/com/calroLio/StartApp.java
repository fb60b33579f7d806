/*
 * A manual smoke run rather than a check. It launches the app through AndroidHost, then prints the
 * launched screen's class, every text in its view tree and the class names of the running
 * services. It asserts nothing, so it fails only if launching throws.
 */
package com.calroLio;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric (left out of the default test run): launches the launcher
 * activity, runs the services that it starts, and prints the screen's text and those services.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		AndroidHost host = new AndroidHost();
		Activity activity = host.launch();
		System.out.println("Screen " + activity.getClass().getSimpleName() + ":");
		print(activity.findViewById(android.R.id.content));
		System.out.println("Services running: " + host.running.keySet());
	}

	/**
	 * Walks the view tree depth first in child order, so the texts print in layout order.
	 */
	private static void print(View view) {
		if (view instanceof TextView)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
