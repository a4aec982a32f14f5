package com.zenmenix.bbsframework.data.task;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

/**
 * An AsyncTask that holds its host (an activity or dialog) weakly and hands it to each hook, so a
 * running task does not keep a closed screen alive. A host that is gone gets no callback, and a
 * cancelled task reaches onCancelled, never onPostExecute.
 *
 * The task itself is an inner AsyncTask: the host hooks cannot be declared on an AsyncTask
 * subclass, where onCancelled(Host) would clash with AsyncTask's onCancelled(Result).
 */
public abstract class AsyncLoader<Params, Progress, Result, Host> {
	private final WeakReference<Host> hostRef;
	private final Task<Params, Progress, Result, Host> task;

	public AsyncLoader(Host host) {
		hostRef = new WeakReference<Host>(host);
		task = new Task<Params, Progress, Result, Host>(this);
	}

	/**
	 * The host, or null once it is gone.
	 */
	protected Host getHost() {
		return hostRef.get();
	}

	/**
	 * Runs on the UI thread before doInBackground.
	 */
	protected void onPreExecute(Host host) {
	}

	/**
	 * Runs on a background thread. Not called when the host is already gone.
	 */
	protected abstract Result doInBackground(Host host, Params... params);

	/**
	 * Runs on the UI thread with the result, unless the task was cancelled.
	 */
	protected void onPostExecute(Host host, Result result) {
	}

	/**
	 * Runs on the UI thread after a cancelled task's background work ends.
	 */
	protected void onCancelled(Host host) {
	}

	@SafeVarargs
	public final AsyncLoader<Params, Progress, Result, Host> execute(Params... params) {
		task.execute(params);
		return this;
	}

	public final boolean cancel(boolean mayInterruptIfRunning) {
		return task.cancel(mayInterruptIfRunning);
	}

	public final boolean isCancelled() {
		return task.isCancelled();
	}

	public final AsyncTask.Status getStatus() {
		return task.getStatus();
	}

	private static class Task<Params, Progress, Result, Host> extends AsyncTask<Params, Progress, Result> {
		private final AsyncLoader<Params, Progress, Result, Host> loader;

		Task(AsyncLoader<Params, Progress, Result, Host> loader) {
			this.loader = loader;
		}

		@Override
		protected void onPreExecute() {
			Host host = loader.getHost();
			if (host != null)
				loader.onPreExecute(host);
		}

		@Override
		protected Result doInBackground(Params... params) {
			Host host = loader.getHost();
			if (host == null)
				return null;
			return loader.doInBackground(host, params);
		}

		@Override
		protected void onPostExecute(Result result) {
			Host host = loader.getHost();
			if (host != null)
				loader.onPostExecute(host, result);
		}

		@Override
		protected void onCancelled() {
			Host host = loader.getHost();
			if (host != null)
				loader.onCancelled(host);
		}
	}
}
