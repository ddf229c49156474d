package com.app.task;

/**
 * This runnable updates the main
 * thread via a handler.
 */
class ProgressUpdater implements Runnable
{
	final BackgroundTask task;
	final Object[] values;
	
	ProgressUpdater(BackgroundTask task, Object[] values)
	{
		this.task = task;
		this.values = values;
	}
	
	@Override
	public void run()
	{
		// Runs on the main thread with the array given to publishProgress().
		task.onProgressUpdate(values);
	}
}
