package com.evrovan.upd.alex.os.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A small AsyncTask: onPreExecute runs on the thread that calls execute, doInBackground on an
 * executor thread, and onPostExecute with its result on the UI (main looper) thread. A task runs
 * once; executing it again throws IllegalStateException.
 */
public abstract class SogouAsyncTask<Params, Progress, Result> {

	private static final ThreadFactory sThreadFactory = new ThreadFactory() {
		private final AtomicInteger mCount = new AtomicInteger(1);

		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "SogouAsyncTask #"
					+ mCount.getAndIncrement());
			// Idle pool threads must not keep the process alive.
			thread.setDaemon(true);
			return thread;
		}
	};

	/**
	 * Used by execute(). Threads are made as needed and end after a minute without work.
	 */
	private static final Executor DEFAULT_EXECUTOR = Executors
			.newCachedThreadPool(sThreadFactory);

	private boolean mExecuted = false;

	/**
	 * Runs the task on the default executor.
	 */
	public final SogouAsyncTask<Params, Progress, Result> execute(Params... params) {
		return executeOnExecutor(DEFAULT_EXECUTOR, params);
	}

	public final SogouAsyncTask<Params, Progress, Result> executeOnExecutor(
			Executor exec, final Params... params) {
		synchronized (this) {
			if (mExecuted) {
				throw new IllegalStateException(
						"Cannot execute task: the task has already been executed (a task can be executed only once)");
			}
			mExecuted = true;
		}
		onPreExecute();
		final Handler handler = new Handler(Looper.getMainLooper());
		exec.execute(new Runnable() {
			@Override
			public void run() {
				Result result = null;
				try {
					result = doInBackground(params);
				} catch (Throwable t) {
					// A task that throws still finishes: onPostExecute gets a null result, so the
					// caller hears back instead of waiting for ever.
					t.printStackTrace();
				}
				final Result postResult = result;
				handler.post(new Runnable() {
					@Override
					public void run() {
						onPostExecute(postResult);
					}
				});
			}
		});
		return this;
	}

	protected void onPreExecute() {
	}

	protected abstract Result doInBackground(Params... params);

	protected void onPostExecute(Result result) {
	}
}
