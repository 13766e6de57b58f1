package com.evrovan.upd.alex.task.async;

import com.evrovan.upd.alex.os.task.SogouAsyncTask;

/**
 * Another name for SogouAsyncTask: doInBackground on a pool thread, onPostExecute on the UI thread.
 */
public abstract class BackgroundTask<Params, Progress, Result> extends SogouAsyncTask<Params, Progress, Result> {

    public BackgroundTask() {
        super();
    }
}
