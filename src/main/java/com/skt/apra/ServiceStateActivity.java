/*
 * Shows a service-status fragment inside a PreferenceActivity and lets the user switch to a
 * settings fragment and back. Both fragments are built once in the constructor, and every swap
 * replaces android.R.id.content with one of them, so the same instances are reused each time.
 * settingsShown records which fragment is showing, and onKeyUp reads it to decide whether Back
 * returns to the status screen. The options menu is shown only when the launch intent carries the
 * hidden-receiver extra. On stop, the status fragment is told to send the service state change.
 */
package com.skt.apra;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.skt.apra.log.AppLog;

@SuppressWarnings("deprecation")
public class ServiceStateActivity extends PreferenceActivity {
	
	/**
	 * Built in the constructor and put on screen by onCreate, by Back from settings, and by
	 * onStop's state send, so it must exist before onCreate runs.
	 */
	private ServiceStateFragment mainFragment;
	private SettingsFragment settingsFragment;
	
	/**
	 * Read once from the launch intent in onCreate; onCreateOptionsMenu returns it, so it decides
	 * whether the menu is ever shown.
	 */
	private boolean fromHiddenReceiver = false;
	/**
	 * True only between choosing the settings item and the next Back key-up; it is not restored
	 * after the activity is recreated.
	 */
	private boolean settingsShown = false;
	
	public ServiceStateActivity() {
		mainFragment = new ServiceStateFragment();
		settingsFragment = new SettingsFragment();
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	AppLog.logVerbose("bgcontrol ServiceStateActivity", "onCreate()");
    	
    	// The status fragment always goes in first, so settingsShown's default of false matches
    	// the screen.
    	getFragmentManager().beginTransaction().replace(android.R.id.content, mainFragment).commit();
    	Intent intent = getIntent();
    	fromHiddenReceiver = intent.getBooleanExtra("extra.FROM_HIDDEN_RECEIVER", false);
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	AppLog.logVerbose("bgcontrol ServiceStateActivity", "onCreateOptionsMenu()");
		getMenuInflater().inflate(R.menu.hidden, menu); 
		// The menu is always inflated, but returning false keeps it from being displayed, so the
		// settings item is reachable only when the extra was true.
		return fromHiddenReceiver;
	}
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	AppLog.logVerbose("bgcontrol ServiceStateActivity", "onKeyUp() keyCode = " + keyCode + ", event = " + event.toString());
    	// Back while settings is showing puts the status fragment back and skips super, so the
    	// default Back handling does not run and the activity stays open. Any other key, or Back
    	// on the status screen, goes to the default handling.
    	if ((keyCode == KeyEvent.KEYCODE_BACK) && (settingsShown)) {
    		getFragmentManager().beginTransaction().replace(android.R.id.content, mainFragment).commit();
    		settingsShown = false;
    		return false;
    	} else {
    		return super.onKeyUp(keyCode, event);
    	}
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	AppLog.logVerbose("bgcontrol ServiceStateActivity", "onOptionsItemSelected()");
        switch (item.getItemId()) {
            case R.id.action_settings:
            	// Replaces the status fragment rather than adding to the back stack, which is why
            	// Back is handled by hand in onKeyUp.
            	getFragmentManager().beginTransaction().replace(android.R.id.content, settingsFragment).commit();
            	settingsShown = true;
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onStop() {
    	AppLog.logVerbose("bgcontrol ServiceStateActivity", "onStop()");
    	// Runs before super.onStop, and runs even when the settings fragment is the one on screen.
    	mainFragment.sendServiceStateChange();
        super.onStop();
    }
}
