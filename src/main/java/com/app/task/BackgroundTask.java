package com.app.task;

import android.os.Handler;
import android.os.Looper;

/**
 * Allows you to quickly run background tasks
 * and immediately execute code on the main thread
 * when complete.
 * 
 * @param <Params> Parameters to be passed to doInBackground()
 * @param <Progress> Parameter to be passed to publishProgress(), Handle them on onProgressUpdate()
 * @param <Result> Return type of doInBackground, immediately passed to onPostExecute().
 */
public abstract class BackgroundTask <Params, Progress, Result>
{
	/**
	 * Package-private so WorkerThread can pass it to doInBackground().
	 */
	Params[] mParams;
	private Handler mHandler;
	
	/**
	 * Calls onPreExecute() and then runs doInBackground() on a new thread.
	 * @param parameters Parameters for this task
	 */
	public void execute(final Params... parameters)
	{
		// Callbacks are posted to the main looper, so they run on the main thread whichever thread
		// calls execute().
		mHandler = new Handler(Looper.getMainLooper());
		// Runs synchronously on the calling thread, before the worker starts.
		onPreExecute();
		// Written before start(), which guarantees the worker thread sees it.
		mParams = parameters;
		WorkerThread thread = new WorkerThread(this);
		thread.start();
	}
	
	public void publishProgress(final Progress... progress)
	{
		// Only valid after execute(); until then mHandler is null.
		mHandler.post(new ProgressUpdater(this, progress));
	}
	
	final void finishProgress(final Result result)
	{
		mHandler.post(new ResultPoster(this, result));
	}
	
	/**
	 * Will be called before execution
	 * starts, on the main thread.
	 */
	protected void onPreExecute()
	{
		
	}
	
	/**
	 * The actual background task is performed here.
	 * <b>Do not access UI from this thread</b>
	 * @param parameter Array of parameters
	 * @return Return value, passed on to onPostExecute()
	 */
	protected abstract Result doInBackground(Params... parameter);
	
	/**
	 * doInBackground() can publish it's progress by
	 * calling publishProgress from within doInBackground().
	 * This happens on the main thread.
	 * @param progress Values passed to publishProgress()
	 */
	protected void onProgressUpdate(final Progress... progress)
	{
		
	}
	
	/**
	 * Will be called after doInBackground() has completed.
	 * This happens on the main thread.
	 * @param result Return value of doInBackground
	 */
	protected void onPostExecute(final Result result)
	{
		
	}
}
