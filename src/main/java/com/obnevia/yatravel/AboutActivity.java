/*
 * Shows the about layout, and tapping its return image finishes the screen, which returns to
 * whichever screen started it.
 */
package com.obnevia.yatravel;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * The about screen.
 */
public class AboutActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		findViewById(R.id.imageView_return).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AboutActivity.this.finish();
			}
		});
	}
}
