package com.peldeRa;

import android.os.AsyncTask;

/**
 * a background lookup for the track-info dialog, whose result goes to its listener unless it was cancelled
 */
public abstract class LoaderTask<Params, Result> extends AsyncTask<Params, Void, Result> {
	@SafeVarargs
	@Override
	protected final Result doInBackground(Params... params) {
		return params != null && params.length > 0 ? load(params[0]) : null;
	}

	@Override
	protected final void onPostExecute(Result result) {
		if (!isCancelled()) deliver(result);
	}

	protected abstract Result load(Params param);

	protected abstract void deliver(Result result);
}
