package radio.brasov;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * This class is used to listen to audio noisy intents (e.g. headphones disconnecting)
 * If such an event is raised the player will be stopped
 */
public class MusicIntentReceiver extends BroadcastReceiver {

	/**
	 * Called when the BroadcastReceiver is receiving an Intent broadcast.
	 */
	@Override
	public void onReceive(Context ctx, Intent intent) {
		if (intent.getAction().equals(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
			// Stopping the service ends playback in onDestroy, so audio does not move to the
			// speaker when headphones are unplugged.
			ctx.stopService(new Intent(ctx, BGRadioService.class));
			Toast.makeText(ctx, "Audio service stopped (audio becoming noisy)", Toast.LENGTH_LONG).show();
		}
	}
}
