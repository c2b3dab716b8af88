package radio.brasov;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import java.lang.reflect.Field;
import java.time.Duration;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Android's part of a run under Robolectric: launches the main screen, serves station_url through
 * ShadowMediaPlayer, and hands the service intents that the app starts or stops to BGRadioService.
 */
class Device {

	/** The main screen */
	final RadioBrasov activity;

	/** The running service, or null */
	ServiceController<BGRadioService> service = null;

	/** Serves the station's stream and launches the launcher activity. */
	Device() {
		String url = RuntimeEnvironment.getApplication().getString(R.string.station_url);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3600000, 500));
		activity = Robolectric.buildActivity(RadioBrasov.class).setup().get();
	}

	/** Clicks a view of the main screen, then runs the services that the click started or stopped. */
	void click(int id) {
		activity.findViewById(id).performClick();
		runServices();
	}

	/** Presses Play and lets the stream prepare; returns the running service. */
	BGRadioService play() {
		click(R.id.buttonPlay);
		idle(3);
		return service.get();
	}

	/** Hands each service intent that the app started or stopped to BGRadioService. */
	void runServices() {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (service == null) service = Robolectric.buildService(BGRadioService.class, intent).create();
			service.withIntent(intent).startCommand(0, 1);
		}
		if (shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null && service != null) {
			service.destroy();
			service = null;
		}
	}

	/** Runs what the main looper has due in the next seconds. */
	static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** The player that a service holds, or null. */
	static MediaPlayer player(BGRadioService running) throws Exception {
		Field field = BGRadioService.class.getDeclaredField("mMediaPlayer");
		field.setAccessible(true);
		return (MediaPlayer) field.get(running);
	}
}
