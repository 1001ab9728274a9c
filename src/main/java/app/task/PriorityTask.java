/*
 * Runs a unit of work through run(), which discards the result of execute(), tells an optional
 * listener set by bind() when it starts and finishes, and logs any exception so the finish
 * callback still fires; compareTo orders tasks by descending priority.
 */
package app.task;

import android.os.Handler;
import android.util.Log;
import app.athena.util.AthenaUtil;

public abstract class PriorityTask<T> implements Runnable, Comparable {
  protected int priority = 1;

  protected volatile boolean cancelled = false;

  private TaskListener listener;

  protected Handler handler;

  void bind(Handler handler, TaskListener listener) {
    this.handler = handler;
    this.listener = listener;
  }

  protected String priorityText() {
    return Integer.toString(priority);
  }

  public abstract T execute();

  @Override public void run() {
    if (listener != null) {
      listener.onTaskStarted(this);
    }
    try {
      execute();
    } catch (Exception e) {
      AthenaUtil.logger.e(Log.getStackTraceString(e));
    }
    if (listener != null) listener.onTaskFinished(this);
  }

  // Higher priority sorts first.
  @Override public int compareTo(Object another) {
    if (another instanceof PriorityTask) {
      int anotherPriority = ((PriorityTask) another).priority;
      // With this task at 5 and another at 1, it returns -1, so priority 5 sorts ahead.
      return anotherPriority < priority ? -1 : (anotherPriority == priority ? 0 : 1);
    }
    return -1;
  }
}
