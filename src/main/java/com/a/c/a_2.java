package com.a.c;

import android.os.AsyncTask;

/**
 * Base of the app's background tasks: onPreExecute and onPostExecute run on the main thread,
 * doInBackground on AsyncTask's worker, started with execute(Params...).
 */
public abstract class a_2<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
