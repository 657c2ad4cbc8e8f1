/*
 * Wraps a BackgroundTask's callable so that its outcome is handed to BackgroundTask.finish when
 * the future completes.
 */
package norvatix.photo.android.app.addquick.b;

import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

class TaskFutureTask extends FutureTask {

  final BackgroundTask task;

  TaskFutureTask(BackgroundTask t, Callable c) {
    super(c);
    task = t;
  }

  @SuppressWarnings("unchecked")
  @Override
  protected void done() {
    // A cancelled task still reaches finish, with null as its result. An exception from the work
    // is rethrown unchecked with its cause, while an interrupt is only logged.
    try {
      task.finish(get());
    } catch (InterruptedException e) {
      Log.w("AsyncTask", e);
    } catch (ExecutionException e) {
      throw new RuntimeException("An error occured while executing doInBackground()", e.getCause());
    } catch (CancellationException e) {
      task.finish(null);
    }
  }
}
