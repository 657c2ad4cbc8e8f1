/*
 * Runs a command for BackgroundTask.SerialExecutor and then calls onRunFinished, which the finally
 * block reaches even when the command throws.
 */
package norvatix.photo.android.app.addquick.b;

class TaskRunnableWrapper implements Runnable {

  final BackgroundTask.SerialExecutor executor;
  final Runnable command;

  TaskRunnableWrapper(BackgroundTask.SerialExecutor e, Runnable c) {
    executor = e;
    command = c;
  }

  @Override
  public void run() {
    try {
      command.run();
    } finally {
      executor.onRunFinished();
    }
  }
}
