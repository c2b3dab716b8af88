package radio.brasov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.media.AudioManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The receiver that stops playback when headphones are unplugged. */
@RunWith(RobolectricTestRunner.class)
public class MusicIntentReceiverTest {

	/** The manifest's receiver stops the service when audio becomes noisy. */
	@Test
	public void audioBecomingNoisyStopsService() {
		Device device = new Device();
		device.play();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		Device.idle(1);
		device.runServices();
		assertNull(device.service);
		assertEquals("Audio service stopped (audio becoming noisy)", ShadowToast.getTextOfLatestToast());
	}
}
