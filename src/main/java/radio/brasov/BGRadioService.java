package radio.brasov;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

/**
 * Plays the station stream from a foreground service. At most one MediaPlayer is kept in
 * mMediaPlayer. mStartingMediaPlayerLock stays set from the start of a preparation until
 * onPrepared runs, the preparation fails or a loss of audio focus releases the player.
 */
public class BGRadioService extends Service implements MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, AudioManager.OnAudioFocusChangeListener {

	private static final int NOTIFICATION_ID = 1236540;

	/** Tag used in LogCat for our logging needs */
	private static final String TAG = BGRadioService.class.getName();

	/** Reference to the underlying MediaPlayer instance */
	private MediaPlayer mMediaPlayer = null;

	/** Reference to acquired WiFi lock */
	private WifiManager.WifiLock mWifiLock = null;

	/** Lock used to avoid calling MediaPlayer.prepareAsync while starting an MP instance */
	private volatile boolean mStartingMediaPlayerLock = false;

	/** Count the number of server errors */
	private int mErrorCount = 0;

	/**
	 * Callback method indicating that the service is bound to an {@link Activity}.
	 * No-op.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Callback method indicating that the service has been created.
	 */
	@Override
	public void onCreate() {

		if (BuildConfig.DEBUG) Log.d(TAG, "IN onCreate BGRadioService");

		// Bring up the notification
		createForegroundNotification();

		// Bring up the WiFi lock
		acquireWifiLock();

		requestAudioFocus();

		if (BuildConfig.DEBUG) Log.d(TAG, "OUT onCreate BGRadioService");
	}

	/**
	 * Callback method indicating that a command has been sent to the service.
	 * This implementation handles the incoming volume level, if any, from this intent, and starts the media player.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (BuildConfig.DEBUG) Log.d(TAG, "IN onStartCommand BGRadioService " + startId + ": " + intent);

		if (intent != null) {

			// Get the volume setting from intent, if any
			int volume = intent.getIntExtra("volume", -1);
			// -1 is the default when no volume extra is present, so a plain start intent falls
			// through to playback. A volume intent never starts playback.
			if (volume != -1) {
				// The intent just delivered the volume setting. Apply it and return.
				if (BuildConfig.DEBUG) Log.d(TAG, "* onStartCommand BGRadioService volume received: " + volume);
				if (mMediaPlayer != null) {
					// Maps 0–100 progress to the 0.0–1.0 range setVolume takes, e.g. 35 gives
					// 0.35. Dividing by 100.0 keeps the result fractional, where integer division
					// would give 0 below 100.
					float volumeLevel = (float) (volume / 100.0);
					mMediaPlayer.setVolume(volumeLevel, volumeLevel);
				}
				// If the system kills and recreates a sticky service, the intent here can be null.
				// That skips the volume branch and starts playback again.
				return START_STICKY;
			}
		}

		// Start playing, unless a player is already being prepared
		if (!mStartingMediaPlayerLock) {
			// Set before prepareAsync so that a second start, or a focus gain, arriving before
			// onPrepared does not create another player.
			mStartingMediaPlayerLock = true;
			if (BuildConfig.DEBUG) Log.d(TAG, "* onStartCommand BGRadioService MP not locked");
			if (mMediaPlayer == null) {
				if (BuildConfig.DEBUG) Log.d(TAG, "* onStartCommand BGRadioService new MP");
				mMediaPlayer = createMediaPlayer();
				try {
					mMediaPlayer.prepareAsync();
				} catch (IllegalStateException e) {
					destroyMediaPlayer(mMediaPlayer);
					mMediaPlayer = null;
					// prepareAsync() failed, so onPrepared() won't unlock. Unlock here.
					mStartingMediaPlayerLock = false;
					Toast.makeText(getApplicationContext(), "Error while starting playback", Toast.LENGTH_LONG).show();
				}
			} else {
				if (BuildConfig.DEBUG) Log.d(TAG, "* onStartCommand BGRadioService existing MP");
				if (!mMediaPlayer.isPlaying()) {
					if (BuildConfig.DEBUG) Log.d(TAG, "* onStartCommand BGRadioService start MP");
					try {
						mMediaPlayer.start();
					} catch (IllegalStateException e) {
						destroyMediaPlayer(mMediaPlayer);
						mMediaPlayer = null;
						Toast.makeText(getApplicationContext(), "Error while resuming playback", Toast.LENGTH_LONG).show();
					}
				}
				// prepareAsync() was not called, so onPrepared() won't unlock. Unlock here.
				mStartingMediaPlayerLock = false;
			}
		} else {
			Toast.makeText(getApplicationContext(), "Already trying to connect to stream", Toast.LENGTH_SHORT).show();
		}

		// We want this service to continue running until it is explicitly stopped, so return sticky.
		if (BuildConfig.DEBUG) Log.d(TAG, "OUT onStartCommand BGRadioService");
		return START_STICKY;
	}

	/**
	 * Callback method indicating that the service is being terminated.
	 */
	@Override
	public void onDestroy() {

		if (BuildConfig.DEBUG) Log.d(TAG, "IN onDestroy BGRadioService");

		// stop and release the Media Player, if it's available
		destroyMediaPlayer(mMediaPlayer);
		// Cleared so later callbacks do not use the released player.
		mMediaPlayer = null;

		abandonAudioFocus();

		// Kill the WiFi lock, if any
		releaseWifiLock();

		destroyForegroundNotification();

		if (BuildConfig.DEBUG) Log.d(TAG, "OUT onDestroy BGRadioService");
	}

	/**
	 * Callback method invoked when stream could not be played.
	 * Most cases: server errors.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {

		if (BuildConfig.DEBUG) Log.d(TAG, "IN onError BGRadioService");

		destroyMediaPlayer(mp);
		// The player is released and its preparation, if any, has failed. Clear both.
		mMediaPlayer = null;
		mStartingMediaPlayerLock = false;

		// Create a new Media Player and try to play again the stream
		if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
			// Post-increment means counts 0, 1 and 2 retry, so there are three reconnects at most.
			// The count is cleared only when the limit is reached, not after a successful
			// reconnect.
			if (mErrorCount++ < 3) {
				mStartingMediaPlayerLock = true;
				mMediaPlayer = createMediaPlayer();
				try {
				mMediaPlayer.prepareAsync();
				} catch (IllegalStateException e) {
					destroyMediaPlayer(mMediaPlayer);
					mMediaPlayer = null;
					// prepareAsync() failed, so onPrepared() won't unlock. Unlock here.
					mStartingMediaPlayerLock = false;
					Toast.makeText(getApplicationContext(), "Error while starting playback after server error", Toast.LENGTH_LONG).show();
				}
			} else {
				mErrorCount = 0;
				Toast.makeText(getApplicationContext(), "Server died too many times. Playback stopped", Toast.LENGTH_LONG).show();
			}
		}

		if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
			Toast.makeText(getApplicationContext(), "Unknown media error. Playback stopped", Toast.LENGTH_LONG).show();
		}

		if (BuildConfig.DEBUG) Log.d(TAG, "OUT onError BGRadioService");

		// Returning true marks the error as handled, so MediaPlayer does not also call an
		// OnCompletionListener.
		return true;
	}

	/**
	 * Callback method invoked when media player is prepared for playback.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {

		if (BuildConfig.DEBUG) Log.d(TAG, "IN onPrepared BGRadioService");

		try {
			// onPrepared follows only a prepareAsync call, so clearing the lock below ends the
			// window opened in onStartCommand, onError or onAudioFocusChange.
			mp.start();
		} catch (IllegalStateException e) {
			destroyMediaPlayer(mp);
			// mp is normally mMediaPlayer itself, which must not be released twice.
			if (mMediaPlayer != mp) destroyMediaPlayer(mMediaPlayer);
			mMediaPlayer = null;
			Toast.makeText(getApplicationContext(), "Error while starting the playback (the player was prepared)", Toast.LENGTH_LONG).show();
		}

        // Preparation finished. Unlock.
		mStartingMediaPlayerLock = false;

		if (BuildConfig.DEBUG) Log.d(TAG, "OUT onPrepared BGRadioService");
	}

	/**
	 * Create a new media player with stream's settings
	 */
	private MediaPlayer createMediaPlayer() {
	    
		if (BuildConfig.DEBUG) Log.d(TAG, "IN createMediaPlayer");
	    
		MediaPlayer result = new MediaPlayer();
		// Listeners are attached before the caller invokes prepareAsync, so no error or prepared
		// event is missed.
		result.setOnErrorListener(this);
		try {
			// On failure the player is still returned without a data source. The caller's
			// prepareAsync then throws IllegalStateException, which every caller catches.
			result.setDataSource(getText(R.string.station_url).toString());
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "Error setting URL: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
		}
		result.setDisplay(null);
		result.setAudioStreamType(AudioManager.STREAM_MUSIC);
		result.setOnPreparedListener(this);
		// Keeps the CPU running during playback with the screen off. This needs the WAKE_LOCK
		// permission.
		result.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
	    
		if (BuildConfig.DEBUG) Log.d(TAG, "OUT createMediaPlayer");
	    
		return result;
	}

	/**
	 * Destroy a specific Media Player
	 */
	private void destroyMediaPlayer(MediaPlayer mp) {

		if (BuildConfig.DEBUG) Log.d(TAG, "IN destroyMediaPlayer");

		if (mp != null) {
			try {
				if (mp.isPlaying()) {
					mp.pause();
				}
				mp.stop();
			} catch (IllegalStateException e) {
				// The player was in a state where pause/stop are not allowed
				Toast.makeText(getApplicationContext(), "Player released while in an illegal state", Toast.LENGTH_LONG).show();
			}
			// After release the instance cannot be reused, which is why every caller sets its
			// reference to null.
			mp.reset();
			mp.release();
		}

		if (BuildConfig.DEBUG) Log.d(TAG, "OUT destroyMediaPlayer");
    	}

	/**
	 * Add a new Wifi lock so WiFi stays awake while streaming.
	*/
	private void acquireWifiLock() {

		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

		if (wifiManager != null) {
			// WIFI_MODE_FULL keeps the Wi-Fi radio active while the stream plays with the screen
			// off.
			mWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
			// Not reference-counted, so one release frees the lock however many times it was
			// acquired.
			mWifiLock.setReferenceCounted(false);
			mWifiLock.acquire();
		}
	}

	/**
	 * Release the Wifi lock
	 */
	private void releaseWifiLock() {

		if (mWifiLock != null) {
			if (mWifiLock.isHeld()) {
				mWifiLock.release();
			} else {
				if (BuildConfig.DEBUG) Log.d(TAG, "Fore some reason, the WI-FI lock was not held");
			}
		}
	}

	/**
	 * Request foreground state with a persistent notification
	 */
	private void createForegroundNotification() {
		// Intent that will be triggered when the user taps on the notification in the status bar
		Intent notificationIntent = new Intent(this.getApplicationContext(), RadioBrasov.class);

		// Build a PendingIntent that will be triggered when tapping on notification
		PendingIntent tapNotificationIntent = PendingIntent.getActivity(this.getApplicationContext(), 0, notificationIntent, 0);
		Notification notification = new Notification(R.drawable.ic_launcher, getText(R.string.local_service_started), System.currentTimeMillis());
		notification.setLatestEventInfo(this.getApplicationContext(), getText(R.string.app_name), getText(R.string.local_service_started), tapNotificationIntent);

		// Foreground state with an ongoing notification keeps the service from being reclaimed as
		// background work. startForeground needs a non-zero id.
		startForeground(NOTIFICATION_ID, notification);
	}

	/**
	 * Remove foreground state and its notification from status bar
	 */
	private void destroyForegroundNotification() {
		// true: remove notification as well
		stopForeground(true);
	}

	/**
	 * Request exclusive focus of audio stream.
	 */
	private void requestAudioFocus() {
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (audioManager != null) {
			// Requests focus for an unknown length of time. Playback in onStartCommand does not
			// depend on the result of this request.
			audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		}
	}

	/**
	 * Release audio stream focus
	 */
	private void abandonAudioFocus() {
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (audioManager != null) {
			audioManager.abandonAudioFocus(this);
		}
	}

	/**
	 * Callback method indicating that audio focus has changed.
	 */
	@Override
	public void onAudioFocusChange(int focusChange) {

		if (BuildConfig.DEBUG) Log.d(TAG, "IN onAudioFocusChange BGRadioService");

		switch (focusChange) {

			case AudioManager.AUDIOFOCUS_GAIN:
				if (BuildConfig.DEBUG) Log.d(TAG, "* onAudioFocusChange BGRadioService AUDIOFOCUS_GAIN");
				// Same lock rule as onStartCommand. The lock stays set only while a prepareAsync
				// is pending.
				if (!mStartingMediaPlayerLock) {
					mStartingMediaPlayerLock = true;
					if (BuildConfig.DEBUG) Log.d(TAG, "* onAudioFocusChange BGRadioService AUDIOFOCUS_GAIN MP not locked");
					if (mMediaPlayer == null) {
						if (BuildConfig.DEBUG) Log.d(TAG, "* onAudioFocusChange BGRadioService AUDIOFOCUS_GAIN new MP");
						mMediaPlayer = createMediaPlayer();
						// if the service stayed active it might have had its volume lowered
						mMediaPlayer.setVolume(1.0f, 1.0f);
						try {
							mMediaPlayer.prepareAsync();
						} catch (IllegalStateException e) {
							destroyMediaPlayer(mMediaPlayer);
							mMediaPlayer = null;
							// prepareAsync() failed, so onPrepared() won't unlock. Unlock here.
							mStartingMediaPlayerLock = false;
							Toast.makeText(getApplicationContext(), "Error while starting playback", Toast.LENGTH_LONG).show();
						}
					} else {
						if (BuildConfig.DEBUG) Log.d(TAG, "* onAudioFocusChange BGRadioService AUDIOFOCUS_GAIN existing MP");
						if (!mMediaPlayer.isPlaying()) {
							if (BuildConfig.DEBUG) Log.d(TAG, "* onAudioFocusChange BGRadioService AUDIOFOCUS_GAIN start MP");
							try {
								mMediaPlayer.start();
							} catch (IllegalStateException e) {
								destroyMediaPlayer(mMediaPlayer);
								mMediaPlayer = null;
								Toast.makeText(getApplicationContext(), "Error while resuming playback", Toast.LENGTH_LONG).show();
							}
						}
						// restart volume
						if (mMediaPlayer != null) {
							mMediaPlayer.setVolume(1.0f, 1.0f);
						}
						// prepareAsync() was not called, so onPrepared() won't unlock. Unlock here.
						mStartingMediaPlayerLock = false;
					}
				} else {
					Toast.makeText(getApplicationContext(), "Already trying to connect to stream", Toast.LENGTH_SHORT).show();
				}
				break;

			case AudioManager.AUDIOFOCUS_LOSS:
				if (BuildConfig.DEBUG) Log.d(TAG, "* onAudioFocusChange BGRadioService AUDIOFOCUS_LOSS");
				// destroy MP as we lost audio focus to another app and it appears
				// that we might not ever be playing again so release-recreate at AUDIOFOCUS_GAIN to save resources
				destroyMediaPlayer(mMediaPlayer);
				mMediaPlayer = null;
				// A preparation in progress ends with the player, so onPrepared won't unlock. Unlock here.
				mStartingMediaPlayerLock = false;
				break;

			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				if (BuildConfig.DEBUG) Log.d(TAG, "* onAudioFocusChange BGRadioService AUDIOFOCUS_LOSS_TRANSIENT");
				// pause MP as we lost audio focus to another app and we know we can play again
				if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
					try {
						mMediaPlayer.pause();
					} catch (IllegalStateException e) {
						destroyMediaPlayer(mMediaPlayer);
						mMediaPlayer = null;
						Toast.makeText(getApplicationContext(), "Error while pausing playback", Toast.LENGTH_LONG).show();
					}
				}
				break;

			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				if (BuildConfig.DEBUG) Log.d(TAG, "* onAudioFocusChange BGRadioService AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
				// lower volume while the focus is temporarily lost
				if (mMediaPlayer != null) {
					// Ducks to 10% volume. The next AUDIOFOCUS_GAIN sets full volume, which
					// overrides the level chosen on the seek bar.
					mMediaPlayer.setVolume(0.1f, 0.1f);
				}
				break;
		}

		if (BuildConfig.DEBUG) Log.d(TAG, "OUT onAudioFocusChange BGRadioService");
	}
}
