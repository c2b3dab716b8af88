package radio.brasov;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.widget.Button;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start: Robolectric stands in for the device and launches the launcher activity,
 * RadioBrasov; ShadowMediaPlayer stands in for the station's stream. It presses Play, lets the
 * stream prepare, presses Stop, and prints what a user would see. Left out of the default test run;
 * started by mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	/** Launches the app and plays the station until Stop is pressed. */
	@Test
	public void run() throws Exception {
		Device device = new Device();
		Button play = (Button) device.activity.findViewById(R.id.buttonPlay);
		Button stop = (Button) device.activity.findViewById(R.id.buttonStop);
		System.out.println("Screen: [" + play.getText() + "] [" + stop.getText() + "] volume bar");

		BGRadioService running = device.play();
		Notification notification = shadowOf(running).getLastForegroundNotification();
		System.out.println("Play pressed. Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
				+ " - " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
		System.out.println("Player playing: " + Device.player(running).isPlaying() + " "
				+ running.getString(R.string.station_url));
		printToast();

		device.click(R.id.buttonStop);
		Device.idle(3);
		System.out.println("Stop pressed. Service ended: " + (device.service == null) + ", foreground stopped: "
				+ shadowOf(running).isForegroundStopped() + ", notification removed: " + shadowOf(running).getNotificationShouldRemoved()
				+ ", player released: " + (Device.player(running) == null));
		printToast();
	}

	/** Prints the Toast shown last, if any. */
	private void printToast() {
		if (ShadowToast.getLatestToast() != null) System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
	}
}
