/*
 * Stand-in for Google Play services' PendingResult. The result is worked out in the background
 * (AsyncTask, like the app's own database work) and handed to the callback on the main thread.
 */
package com.google.android.gms.common.api;

import android.os.AsyncTask;

public abstract class PendingResult<R> {

    protected abstract R await();

    public void setResultCallback(final ResultCallback<R> callback) {
        new AsyncTask<Void, Void, R>() {
            @Override
            protected R doInBackground(Void... voids) {
                return await();
            }

            @Override
            protected void onPostExecute(R result) {
                callback.onResult(result);
            }
        }.execute();
    }
}
