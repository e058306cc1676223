package com.renvetro.everio_sync_v2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

/**
 * Splash screen, opened by MainActivity in state 1. It plays the splash animation, then opens the
 * top screen and finishes, so that TopScreenActivity lies directly on MainActivity.
 */
public class SplashActivity extends Activity {

    private final Handler handler = new Handler();

    private final Runnable toTopScreen = new Runnable() {
        public void run() {
            startActivity(new Intent(getApplicationContext(), TopScreenActivity.class));
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.splash);
        findViewById(R.id.splash_view).startAnimation(animation);
        handler.postDelayed(toTopScreen, animation.getDuration());
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(toTopScreen);
        super.onDestroy();
    }
}
