/*
 * Shows a full-screen house ad image when started with type 'tt', and closes at once for any other
 * or missing type. A tap near the top right closes the screen. Any other tap opens a store page,
 * and returning from that page also closes this screen through onActivityResult.
 */
package de.calbeto.musicfolderplayer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class InterstitialFallbackActivity extends Activity {


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		if(intent == null) {
			finish();
			return;
		}
		String type = intent.getStringExtra("type");
		if(type == null) {
			finish();
			return;
		}

		if(type.equals("tt")){
			setContentView(R.layout.interstitialfallback1);
			final ImageView iView = findViewById(R.id.galleryImg); 
			final Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.example.partnergame&referrer=utm_source%3Dmfp_interstitial");
			iView.setOnTouchListener(new View.OnTouchListener() {


				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// For a 400 by 800 image, a release with x above 300 and y below 200 closes
					// the screen.
					float x = event.getX();
					float y = event.getY();

					// a tap in the top right corner closes the screen
					if(event.getAction()==MotionEvent.ACTION_UP && x > iView.getWidth()*0.75f && y<iView.getHeight()*0.25f) {
						finish();
					}
					else if(event.getAction()==MotionEvent.ACTION_UP) {
						Intent sendIntent = new Intent(Intent.ACTION_VIEW, uri);
						startActivityForResult(sendIntent, 0);
					}
					// Every event is consumed, so the release that follows a press reaches this
					// listener.
					return true;
				}
			}); 
		}
		else {
			finish();
		}

	}
}
