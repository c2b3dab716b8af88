package radio.brasov;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Toast;

/**
 * Main screen. Play and stop start and stop BGRadioService, and the seek bar sends volume levels
 * to the same service as intents.
 */
public class RadioBrasov extends Activity implements SeekBar.OnSeekBarChangeListener {
    
	private Button buttonPlay = null;
	private Button buttonStop = null;
	private SeekBar seekBar = null;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Link with UI
		setContentView(R.layout.main);
		buttonPlay = (Button)this.findViewById(R.id.buttonPlay);
		buttonStop = (Button)this.findViewById(R.id.buttonStop);
		seekBar = (SeekBar) findViewById(R.id.seekBar1);
		seekBar.setOnSeekBarChangeListener(this);
	}

    /**
     * Handles clicks on the play and stop buttons: play starts the service, stop stops it.
     */
	public void onMmButtonClick(View view) {

		// First, check the network status. Stop needs no network, so it always stops the service.
		if (view.getId() == R.id.buttonStop || isNetworkAvailable()) {

			// Disable buttons while activating and starting/stopping the service.
			// This is to avoid repeated clicks
			buttonPlay.setEnabled(false);
			// Both buttons are disabled whichever one was pressed, because start and stop act on
			// the same service.
			buttonStop.setEnabled(false);

			// The same explicit intent serves both start and stop. Repeated startService calls
			// reach the running service's onStartCommand.
			Intent i = new Intent(getApplicationContext(), BGRadioService.class);

			switch (view.getId()) {
				// Play button clicked
				case R.id.buttonPlay:
			    	startService(i);
			    	break;
			    // Stop button clicked
				case R.id.buttonStop:
			    	stopService(i);
			    	break;
			    default:
			    	break;
			}

			// Enable again the buttons after 3s
			view.getHandler().postDelayed(enableButtons, 3000L);
			
		} else {
			Toast.makeText(getApplicationContext(), "No Internet connection available", Toast.LENGTH_LONG).show();
		}
	}	
	
	/**
	 * Opens the About screen.
	 */
	public void onImageClick (View view) {

		Intent i = new Intent(getApplicationContext(), About.class);
		startActivity(i);
	}
	
	/**
	 * Callback method invoked when the progress level of the volume bar changes.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		
		if (isNetworkAvailable()) {
			// Create a new service intent to provide the desired volume setting.
			Intent i = new Intent(getApplicationContext(), BGRadioService.class);
			// The service divides this by 100, e.g. progress 50 sets volume 0.5. If the service is
			// not running, this call creates it, but playback does not start.
			i.putExtra("volume", progress);
			startService(i);			
		} else {
			Toast.makeText(getApplicationContext(), "No Internet connection available", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Callback method invoked when the user starts the sliding action for the seekbar volume level.
	 * No-op.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	/**
	 * Callback method invoked when the user stops the sliding action for the seekbar volume level.
	 * No-op.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}
	
	/**
	 * Returns true in case the device has an active network.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE); 
		// NetworkInfo is an object that reflects network connectivity state
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// Only checks that some network is reported, not that it is connected.
		return activeNetworkInfo != null;
	}
	
	/**
	 * Enable buttons that were previously disabled
	 */
	private Runnable enableButtons = new Runnable() {
		// Posted to the clicked view's handler, so it runs on the UI thread 3 s after a click.
		public void run() {
			buttonPlay.setEnabled(true);
			buttonStop.setEnabled(true);
		}
	};
}
