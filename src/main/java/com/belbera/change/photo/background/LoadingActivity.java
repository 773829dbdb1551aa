/*
 * Shows a splash screen with two fading texts, waits in the background, then opens
 * WelcomeActivity, shows an ad and finishes. LoadingTask waits five times for 850 ms, about 4.25 s
 * in all, and onBackPressed cancels it so that onPostExecute does not run and the welcome screen
 * is not opened after leaving.
 */
package com.belbera.change.photo.background;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.belbera.change.photo.background.utils.AdController;

public class LoadingActivity extends Activity {
   private LoadingTask loadingTask;
    private AdController adController;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);
        TextView loadText = (TextView) findViewById(R.id.load);
        TextView loadText2 = (TextView) findViewById(R.id.load2);
        Animation fadeIn = AnimationUtils.loadAnimation(getBaseContext(), R.anim.fade_in);
        Animation fadeIn2 = AnimationUtils.loadAnimation(getBaseContext(), R.anim.fade_in);
        loadText.startAnimation(fadeIn);
        loadText2.startAnimation(fadeIn2);

        loadingTask = new LoadingTask();
        loadingTask.execute();

        // Although created after the task starts, adController is set before onPostExecute, which
        // runs on the main thread at least 4.25 s later.
        adController = new AdController(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if(loadingTask != null)
            loadingTask.cancel(true);
    }

    public class LoadingTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // wait needs the task's own monitor. Nothing calls notify, so each wait runs its
                // full 850 ms unless cancel(true) interrupts the thread, which ends the loop
                // through the catch.
                synchronized (this) {
                    for (int counter = 0; counter <= 4; counter++) {
                        this.wait(850);
                        // Progress goes 25, 50, 75, 100, 125; onProgressUpdate does nothing with
                        // it.
                        publishProgress((counter + 1) * 25);
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            startActivity(new Intent(LoadingActivity.this, WelcomeActivity.class));
            adController.showAd();
            LoadingActivity.this.finish();
        }
    }
}
