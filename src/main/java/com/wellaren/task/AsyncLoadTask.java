/*
 * Adapter that lets subclasses implement four parameterless callbacks while an anonymous AsyncTask
 * does the threading. execute marks the task RUNNING at once. The wrapper marks it FINISHED only
 * after the result or cancel callback returns, so callers can check status to avoid starting a
 * second load while one is still in flight.
 */
package com.wellaren.task;

import android.os.AsyncTask;

/**
 * A background load, handed on to android.os.AsyncTask: tasks run one at a time in start order off the main
 * thread, and their results are delivered on the main thread.
 */
public abstract class AsyncLoadTask {
    public enum Status { PENDING, RUNNING, FINISHED }

    /**
     * volatile, so a read from any thread sees the latest write.
     */
    public volatile Status status = Status.PENDING;

    protected abstract void onPreExecute();

    protected abstract Object doInBackground();

    protected abstract void onPostExecute(Object result);

    protected abstract void onCancelled();

    public final AsyncLoadTask execute(Void... params) {
        status = Status.RUNNING;
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected void onPreExecute() {
                AsyncLoadTask.this.onPreExecute();
            }

            @Override
            protected Object doInBackground(Void... voids) {
                return AsyncLoadTask.this.doInBackground();
            }

            @Override
            protected void onPostExecute(Object result) {
                AsyncLoadTask.this.onPostExecute(result);
                // Set after the callback, so inside onPostExecute the status still reads RUNNING.
                AsyncLoadTask.this.status = AsyncLoadTask.Status.FINISHED;
            }

            @Override
            protected void onCancelled() {
                AsyncLoadTask.this.onCancelled();
                AsyncLoadTask.this.status = AsyncLoadTask.Status.FINISHED;
            }
        }.execute(params);
        return this;
    }
}
