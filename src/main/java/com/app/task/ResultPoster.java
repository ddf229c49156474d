package com.app.task;

/**
 * This runnable updates the main
 * thread via a handler.
 */
class ResultPoster implements Runnable
{
	final BackgroundTask task;
	final Object result;
	
	ResultPoster(BackgroundTask task, Object result)
	{
		this.task = task;
		this.result = result;
	}
	
	@Override
	public void run()
	{
		// Runs on the main thread once doInBackground() has returned.
		task.onPostExecute(result);
	}
}
