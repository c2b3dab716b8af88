/*
 * Tests the main screen and the About screen through Device, which launches RadioBrasov under
 * Robolectric. Each test builds a fresh Device, works views by id, and then checks view state,
 * started services or activities, and the Toasts shown. Service intents stay queued in the shadow
 * application until something reads them, so the no-network test can check the queue directly.
 */
package radio.brasov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The main screen and the About screen. */
@RunWith(RobolectricTestRunner.class)
public class RadioBrasovTest {

	/** The main screen opens with Play, Stop and a volume bar from 0 to 100. */
	@Test
	public void mainScreenShowsPlayStopAndVolume() {
		Device device = new Device();
		assertEquals("Play", ((Button) device.activity.findViewById(R.id.buttonPlay)).getText().toString());
		assertEquals("Stop", ((Button) device.activity.findViewById(R.id.buttonStop)).getText().toString());
		assertEquals(100, ((SeekBar) device.activity.findViewById(R.id.seekBar1)).getMax());
	}

	/** A click disables both buttons, and they come back after 3 s. */
	@Test
	public void clickDisablesButtonsForThreeSeconds() {
		Device device = new Device();
		// Stop is clicked here, so no service gets started, and only the disabling that follows
		// the click is checked.
		device.click(R.id.buttonStop);
		assertFalse(device.activity.findViewById(R.id.buttonPlay).isEnabled());
		assertFalse(device.activity.findViewById(R.id.buttonStop).isEnabled());
		// After 2 s both buttons are still disabled, and after one more second (3 s in all) they
		// are enabled, so the re-enable falls due between 2 and 3 s.
		Device.idle(2);
		assertFalse(device.activity.findViewById(R.id.buttonPlay).isEnabled());
		Device.idle(1);
		assertTrue(device.activity.findViewById(R.id.buttonPlay).isEnabled());
		assertTrue(device.activity.findViewById(R.id.buttonStop).isEnabled());
	}

	/** Without a network, neither Play nor the volume bar starts the service, and the user is told. */
	@Test
	public void noNetworkStartsNoService() {
		Device device = new Device();
		ConnectivityManager connectivity = (ConnectivityManager) device.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network info, the screen sees no connection.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		device.activity.findViewById(R.id.buttonPlay).performClick();
		((SeekBar) device.activity.findViewById(R.id.seekBar1)).setProgress(50);
		// Nothing calls runServices in this test, so any intent from Play or the volume bar would
		// still be in the queue here.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		// Two Toasts: one from the Play click and one from the progress change to 50.
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals("No Internet connection available", ShadowToast.getTextOfLatestToast());
		// Play stays enabled, unlike after the click in the previous test.
		assertTrue(device.activity.findViewById(R.id.buttonPlay).isEnabled());
	}

	/** The info control opens About with its text, and Back closes it. */
	@Test
	public void infoOpensAboutAndBackClosesIt() {
		Device device = new Device();
		((ViewGroup) device.activity.findViewById(R.id.linearLayout1)).getChildAt(0).performClick();
		Intent intent = shadowOf(device.activity).getNextStartedActivity();
		assertEquals(About.class.getName(), intent.getComponent().getClassName());
		// Robolectric does not launch the started activity by itself, so About is built here from
		// the captured intent.
		About about = Robolectric.buildActivity(About.class, intent).setup().get();
		assertEquals(about.getText(R.string.about_text).toString(), ((TextView) about.findViewById(R.id.textView1)).getText().toString());
		about.findViewById(R.id.button1).performClick();
		assertTrue(about.isFinishing());
	}
}
