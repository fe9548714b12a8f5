/*
 * Android activity that owns one CRun holding a single CRunInAppPurchases object and drives
 * handleObjects from a main-looper Handler about every 16 ms. Pausing removes the pending frame,
 * and resuming after a pause calls continueObjects before restarting the loop. Destroying the
 * activity stops the loop, then kills the objects; inst gives other code the running activity.
 */
package Runtime;

import Extensions.CRunInAppPurchases;

import RunLoop.CRun;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

// the start: runs the frame with its CRunInAppPurchases object, about 60 frames a second
public class MMFRuntime extends Activity
{
	public static MMFRuntime inst;
	public CRun run;
	private Handler handler;
	private boolean paused;

	private final Runnable frame = new Runnable()
	{
		@Override
		public void run()
		{
			run.handleObjects();
			handler.postDelayed(this, 16);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		inst = this;
		run = new CRun();
		run.createObject(new CRunInAppPurchases());
		handler = new Handler(Looper.getMainLooper());
		handler.post(frame);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		handler.removeCallbacks(frame);
		paused = true;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The first onResume after onCreate finds paused false and returns, since onCreate has
		// already posted the frame.
		if (!paused)
			return;
		paused = false;
		run.continueObjects();
		handler.post(frame);
	}

	@Override
	protected void onDestroy()
	{
		handler.removeCallbacks(frame);
		run.killObjects();
		super.onDestroy();
	}
}
