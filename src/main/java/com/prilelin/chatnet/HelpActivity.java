/*
 * Shows the bundled help text in a scrolling text view and lets the action bar's Up arrow close
 * the screen. onCreate inflates the layout, enables the Up arrow, then copies the raw helptext
 * resource into the view line by line.
 */
package com.prilelin.chatnet;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class HelpActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		setupActionBar();
		
		TextView mainText = (TextView)findViewById(R.id.main_text);
		BufferedReader br = new BufferedReader(new InputStreamReader(getResources().openRawResource(R.raw.helptext)));
		
		String temp;
		try {
			// readLine strips each line terminator, so a newline is added back to keep the
			// resource's line breaks.
			while((temp = br.readLine()) != null)
				mainText.append(temp + '\n');
			
			br.close();
		} catch (IOException e) {
			// A read failure is only logged; the view keeps whatever lines were appended before
			// it.
			e.printStackTrace();
		}
	}

	/**
	 * Set up the {@link android.app.ActionBar}, if the API is available.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBar() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_help, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		
		switch (item.getItemId()) {
		// The Up arrow finishes this activity instead of starting a parent screen.
		case android.R.id.home:
			finish();
			handled = true;
			break;
			
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		
		return(handled);
	}

}
