package radio.brasov;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.Button;
import java.lang.reflect.Field;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The app's start: Robolectric stands in for the device and launches the launcher activity,
 * RadioBrasov; ShadowMediaPlayer stands in for the station's stream. It presses Play, lets the
 * stream prepare, presses Stop, and prints what a user would see. Left out of the default test run;
 * started by mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	private ServiceController<BGRadioService> service = null;

	/** Launches the app and plays the station until Stop is pressed. */
	@Test
	public void run() throws Exception {
		String url = RuntimeEnvironment.getApplication().getString(R.string.station_url);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3600000, 500));
		RadioBrasov activity = Robolectric.buildActivity(RadioBrasov.class).setup().get();
		Button play = (Button) activity.findViewById(R.id.buttonPlay);
		Button stop = (Button) activity.findViewById(R.id.buttonStop);
		System.out.println("Screen: [" + play.getText() + "] [" + stop.getText() + "] volume bar");

		play.performClick();
		runServices();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Notification notification = shadowOf(service.get()).getLastForegroundNotification();
		System.out.println("Play pressed. Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
				+ " - " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
		System.out.println("Player playing: " + player(service.get()).isPlaying() + " " + url);
		printToast();

		BGRadioService running = service.get();
		stop.performClick();
		runServices();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		System.out.println("Stop pressed. Service ended: " + (service == null) + ", foreground stopped: "
				+ shadowOf(running).isForegroundStopped() + ", notification removed: " + shadowOf(running).getNotificationShouldRemoved()
				+ ", player released: " + (player(running) == null));
		printToast();
	}

	/** Does Android's part: hands each service intent that the screen started or stopped to BGRadioService. */
	private void runServices() {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (service == null) service = Robolectric.buildService(BGRadioService.class, intent).create();
			service.withIntent(intent).startCommand(0, 1);
		}
		if (service != null && shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null) {
			service.destroy();
			service = null;
		}
	}

	/** The service's player. */
	private MediaPlayer player(BGRadioService running) throws Exception {
		Field field = BGRadioService.class.getDeclaredField("mMediaPlayer");
		field.setAccessible(true);
		return (MediaPlayer) field.get(running);
	}

	/** Prints the Toast shown last, if any. */
	private void printToast() {
		if (ShadowToast.getLatestToast() != null) System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
	}
}
