package tasks;

import android.app.Activity;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs doInBackground off the main thread, then hands its result to onPostExecute on the
 * activity's UI thread.
 */
public abstract class BackgroundTask {

    private static final Executor executor = Executors.newSingleThreadExecutor();
    private final Activity activity;

    public BackgroundTask(Activity activity) {
        this.activity = activity;
    }

    protected abstract String doInBackground(String... params);

    protected void onPostExecute(String result) {
    }

    public void execute(String... params) {
        executor.execute(() -> {
            String result = doInBackground(params);
            activity.runOnUiThread(() -> onPostExecute(result));
        });
    }
}
