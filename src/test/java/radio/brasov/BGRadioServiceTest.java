package radio.brasov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.widget.SeekBar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The service that streams the station, as the main screen drives it. */
@RunWith(RobolectricTestRunner.class)
public class BGRadioServiceTest {

	private final Device device = new Device();

	/** Play runs the service in the foreground with its locks and plays station_url once prepared. */
	@Test
	public void playStreamsStationInForeground() throws Exception {
		device.click(R.id.buttonPlay);
		BGRadioService service = device.service.get();
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals(RadioBrasov.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals(1, shadowOf((WifiManager) service.getSystemService(Context.WIFI_SERVICE)).getActiveLockCount());
		assertSame(service, shadowOf((AudioManager) service.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener);
		MediaPlayer player = Device.player(service);
		assertFalse(player.isPlaying());
		Device.idle(1);
		assertTrue(player.isPlaying());
		assertEquals(DataSource.toDataSource(service.getString(R.string.station_url)), shadowOf(player).getDataSource());
	}

	/**
	 * Stop, also after the network drops, ends the service and releases the player, the Wi-Fi lock,
	 * audio focus and the notification.
	 */
	@Test
	public void stopReleasesEverything() throws Exception {
		BGRadioService service = device.play();
		ShadowMediaPlayer player = shadowOf(Device.player(service));
		shadowOf((ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		device.click(R.id.buttonStop);
		assertNull(device.service);
		assertEquals(ShadowMediaPlayer.State.END, player.getState());
		assertNull(Device.player(service));
		assertEquals(0, shadowOf((WifiManager) service.getSystemService(Context.WIFI_SERVICE)).getActiveLockCount());
		assertSame(service, shadowOf((AudioManager) service.getSystemService(Context.AUDIO_SERVICE)).getLastAbandonedAudioFocusListener());
		assertTrue(shadowOf(service).isForegroundStopped());
		assertTrue(shadowOf(service).getNotificationShouldRemoved());
	}

	/** The volume bar sets the player's volume to progress / 100; with no player it starts no playback. */
	@Test
	public void volumeBarSetsPlayerVolume() throws Exception {
		SeekBar seekBar = (SeekBar) device.activity.findViewById(R.id.seekBar1);
		seekBar.setProgress(20);
		device.runServices();
		assertNull(Device.player(device.service.get()));
		device.play();
		seekBar.setProgress(35);
		device.runServices();
		ShadowMediaPlayer player = shadowOf(Device.player(device.service.get()));
		assertEquals(0.35f, player.getLeftVolume(), 0.0001f);
		assertEquals(0.35f, player.getRightVolume(), 0.0001f);
		assertTrue(player.isReallyPlaying());
	}

	/** A second start while the player is preparing makes no second player. */
	@Test
	public void secondStartWhilePreparingKeepsPlayer() throws Exception {
		device.click(R.id.buttonPlay);
		MediaPlayer player = Device.player(device.service.get());
		device.service.startCommand(0, 2);
		assertSame(player, Device.player(device.service.get()));
		assertEquals("Already trying to connect to stream", ShadowToast.getTextOfLatestToast());
		Device.idle(1);
		assertTrue(player.isPlaying());
	}

	/**
	 * Audio focus: duck to 0.1, pause on a transient loss, release on a loss, a new player at full
	 * volume on a gain, also after a loss while the stream prepares.
	 */
	@Test
	public void audioFocusChangesDriveThePlayer() throws Exception {
		BGRadioService service = device.play();
		AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) service.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
		MediaPlayer player = Device.player(service);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		assertEquals(0.1f, shadowOf(player).getLeftVolume(), 0.0001f);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertFalse(player.isPlaying());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertNull(Device.player(service));
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		MediaPlayer gained = Device.player(service);
		assertEquals(1.0f, shadowOf(gained).getLeftVolume(), 0.0001f);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		Device.idle(1);
		assertTrue(Device.player(service).isPlaying());
	}

	/**
	 * A server that died gets three reconnects, then playback stops with its message; an unknown
	 * error during preparation stops with its own. After either, Play plays again.
	 */
	@Test
	public void serverErrorsReconnectThenStop() throws Exception {
		BGRadioService service = device.play();
		for (int i = 0; i < 3; i++) {
			MediaPlayer died = Device.player(service);
			shadowOf(died).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
			assertNotSame(died, Device.player(service));
			Device.idle(1);
			assertTrue(Device.player(service).isPlaying());
		}
		shadowOf(Device.player(service)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		assertEquals("Server died too many times. Playback stopped", ShadowToast.getTextOfLatestToast());
		assertNull(Device.player(service));

		device.click(R.id.buttonPlay);
		shadowOf(Device.player(service)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertEquals("Unknown media error. Playback stopped", ShadowToast.getTextOfLatestToast());
		assertNull(Device.player(service));
		device.click(R.id.buttonPlay);
		Device.idle(1);
		assertTrue(Device.player(service).isPlaying());
	}
}
