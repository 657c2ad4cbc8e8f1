package norvatix.photo.android.app.addquick.b;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs doInBackground on a pool thread and hands its result once to the main thread: to
 * onPostExecute, or to onCancelled when the task was cancelled.
 */
abstract class BackgroundTask<Params, Result> {

    private static final int POOL_SIZE =
            Math.max(2, Math.min(Runtime.getRuntime().availableProcessors() - 1, 4));

    /**
     * Runs tasks side by side; idle threads end after a second.
     */
    static final ThreadPoolExecutor THREAD_POOL_EXECUTOR;

    static {
        THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(POOL_SIZE, POOL_SIZE, 1, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new TaskThreadFactory());
        THREAD_POOL_EXECUTOR.allowCoreThreadTimeOut(true);
    }

    /**
     * Runs tasks one after another, in the order they were given, on the pool.
     */
    static final Executor SERIAL_EXECUTOR = new SerialExecutor();

    private final WorkerCallable<Params, Result> worker;
    private final FutureTask<?> future;
    private final AtomicBoolean cancelled = new AtomicBoolean();

    /**
     * Set by the worker when it starts, so that done() does not deliver a second time.
     */
    final AtomicBoolean workerStarted = new AtomicBoolean();

    @SuppressWarnings("unchecked")
    BackgroundTask() {
        worker = new TaskWorkerCallable(this);
        future = new TaskFutureTask(this, worker);
    }

    /**
     * Runs on a pool thread with the params given to executeOnExecutor.
     */
    protected abstract Result doInBackground(Params... params);

    /**
     * Runs on the main thread with the result, when the task was not cancelled.
     */
    protected void onPostExecute(Result result) {
    }

    /**
     * Runs on the main thread instead of onPostExecute when the task was cancelled.
     */
    protected void onCancelled(Result result) {
    }

    /**
     * Starts the task on the executor.
     */
    @SafeVarargs
    final BackgroundTask<Params, Result> executeOnExecutor(Executor exec, Params... params) {
        worker.mParams = params;
        exec.execute(future);
        return this;
    }

    /**
     * Marks the task cancelled and stops it if it has not run; mayInterrupt interrupts a running one.
     */
    final boolean cancel(boolean mayInterrupt) {
        cancelled.set(true);
        return future.cancel(mayInterrupt);
    }

    /**
     * True once cancel() was called.
     */
    final boolean isCancelled() {
        return cancelled.get();
    }

    /**
     * Called from done(): delivers only when the worker never started, as the worker posts itself.
     */
    void finish(Result result) {
        if (!workerStarted.get()) {
            postResult(result);
        }
    }

    /**
     * Hands the result to the main thread.
     */
    void postResult(final Result result) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (isCancelled()) {
                    onCancelled(result);
                } else {
                    onPostExecute(result);
                }
            }
        });
    }

    /**
     * A Callable that holds the params of its task.
     */
    abstract static class WorkerCallable<Params, Result> implements Callable<Result> {
        Params[] mParams;
    }

    /**
     * Queues commands and runs the next one on the pool when the last has finished.
     */
    static class SerialExecutor implements Executor {
        private final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
        private Runnable active;

        @Override
        public synchronized void execute(Runnable command) {
            tasks.offer(new TaskRunnableWrapper(this, command));
            if (active == null) {
                scheduleNext();
            }
        }

        /**
         * Called by TaskRunnableWrapper when its command has ended.
         */
        synchronized void onRunFinished() {
            scheduleNext();
        }

        private void scheduleNext() {
            active = tasks.poll();
            if (active != null) {
                THREAD_POOL_EXECUTOR.execute(active);
            }
        }
    }
}
