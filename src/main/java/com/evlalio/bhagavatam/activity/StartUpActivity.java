/*
 * Shows a full-screen splash, then opens MainActivity and finishes itself. A background task
 * starts SyncService when online and advances a launch counter in the default shared preferences,
 * clearing cached pages when the counter says so. It also picks how long the splash stays: 4000 ms
 * on the first launch and 1000 ms otherwise.
 */
package com.evlalio.bhagavatam.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Window;
import android.view.WindowManager;

import com.evlalio.bhagavatam.BhagavathamMetaData;
import com.evlalio.bhagavatam.NetworkUtils;
import com.evlalio.bhagavatam.R;
import com.evlalio.bhagavatam.service.SyncService;

public class StartUpActivity extends Activity{

	@Override
    public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            	super.setTheme(android.R.style.Theme_Holo_Dialog_NoActionBar);
            
            // requestWindowFeature has to run before setContentView, which would otherwise throw.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            
            setContentView(R.layout.main);
            
            new AsyncTask<Void, Void, Integer>() {
				@Override
				protected Integer doInBackground(Void... params) {
					
					int delay = 1000;
					
					if (NetworkUtils.isOnline(getBaseContext())) {
						Intent sync = new Intent(StartUpActivity.this.getBaseContext(), SyncService.class);
						sync.setAction(Intent.ACTION_SYNC);
						sync.setFlags(SyncService.FLAG_BHAGAVATHAM);
		        		startService(sync);
					}
					
					SharedPreferences pref
						= PreferenceManager.getDefaultSharedPreferences(getBaseContext());
					
					// The counter starts at 0. Launches that read 0 to 9 store 1 to 10, and the
					// launch that reads 10 deletes all rows under Page.CONTENT_URI and stores 0,
					// so pages are cleared once every eleven launches.
					int time = pref.getInt("time", 0);
					SharedPreferences.Editor edit = pref.edit();
					if (time == 10) {
						getContentResolver().delete(BhagavathamMetaData.Page.CONTENT_URI,null,null);
						edit.putInt("time", 0);
					} else {
						edit.putInt("time", time + 1);
					}
					
					// init defaults to true and is written false on first launch, so only that
					// launch gets the longer delay.
					boolean init = pref.getBoolean("init", true);
					if (init) {
						edit.putBoolean("init", false);
						delay = 4000;
					}
					
					edit.commit();
					
					return delay;
				}
				
				@Override
				protected void onPostExecute(Integer result) {
					// The Handler is created in onPostExecute on the main thread, so the runnable
					// runs there; finish keeps the splash off the back stack.
					new Handler().postDelayed(new Runnable() {
			            @Override
			           public void run() {
			        	    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
			        	    startActivity(intent);
			        	    finish();
			           }
			        }, result);
				}
            	
            }.execute();
            
    }

}
