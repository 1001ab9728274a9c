/*
 * A new task starts only when none is running. After that, the next task starts only from
 * onTaskFinished, so the queue keeps moving only while each task reports that it has finished. All
 * tasks share one HandlerThread, which is started in the constructor and never stopped.
 */
package app.task;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.PriorityQueue;

import app.athena.util.AthenaUtil;

/**
 * Runs PriorityTasks one at a time on its own thread, highest priority first. It takes the tasks
 * of UploadManager.checkUploadFile as runner::submit.
 */
public class TaskRunner implements TaskListener {
  private final PriorityQueue<PriorityTask> queue = new PriorityQueue<>();
  private final Handler handler;
  /**
   * Null means idle; submit checks this to decide whether to start a task at once.
   */
  private PriorityTask running;

  public TaskRunner() {
    HandlerThread thread = new HandlerThread("athena-task");
    thread.start();
    handler = new Handler(thread.getLooper());
  }

  public synchronized void submit(PriorityTask task) {
    task.bind(handler, this);
    queue.add(task);
    // While a task is running, a new task only joins the queue and waits for the running one to
    // finish.
    if (running == null) {
      runNext();
    }
  }

  private synchronized void runNext() {
    // poll returns null on an empty queue, which marks the runner idle again so the next submit
    // restarts it.
    running = queue.poll();
    if (running != null) {
      handler.post(running);
    }
  }

  @Override public void onTaskStarted(PriorityTask task) {
    AthenaUtil.logger.d("task started, priority " + task.priorityText());
  }

  @Override public void onTaskFinished(PriorityTask task) {
    runNext();
  }
}
