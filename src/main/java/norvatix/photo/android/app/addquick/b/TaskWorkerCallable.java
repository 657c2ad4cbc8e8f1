/*
 * Work body run on a pool thread. It flags that the worker started, drops the thread to background
 * priority, runs doInBackground with the stored params, and posts the result before returning it.
 */
package norvatix.photo.android.app.addquick.b;

class TaskWorkerCallable extends BackgroundTask.WorkerCallable {

  final BackgroundTask task;

  TaskWorkerCallable(BackgroundTask t) {
    task = t;
  }

    @Override
    public Object call() {
      task.workerStarted.set(true);
      android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        Object result = task.doInBackground(mParams);
        task.postResult(result);
      return result;
    }
}
