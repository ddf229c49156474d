package com.app.task;

/**
 * This simple worker thread does 
 * the background work for BackgroundTask
 */
class WorkerThread extends Thread
{
	final BackgroundTask task;
	
	WorkerThread(BackgroundTask task)
	{
		super();
		this.task = task;
	}
	
	@Override
	public void run() 
	{
		// If doInBackground() throws, onPostExecute() is never called.
		task.finishProgress(task.doInBackground(task.mParams));
    }
}
