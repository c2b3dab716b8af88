package radio.brasov;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * About screen. Shows the about text; the Back button closes it and so returns to the main screen.
 */
public class About extends Activity {

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Link with UI
		setContentView(R.layout.about);
		Button buttonBack = (Button) findViewById(R.id.button1);
		buttonBack.setOnClickListener(new View.OnClickListener() {
			/**
			 * Closes the About screen.
			 */
			public void onClick(View view) {
				finish();
			}
		});
	}
}
