/*
 * Drives the backoff between retries of one queue. schedule runs this task after the current delay
 * and multiplies the stored delay by 1.5, capped at one hour. For example, successive schedules
 * wait 1000, 1500, 2250 and 3375 ms. When the task runs, it clears its flag and asks the queue to
 * retry its head. reset restores the 1000 ms delay and cancels a pending run.
 */
package com.telralix.nexus.clm.internal;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import static com.google.common.base.Preconditions.checkNotNull;
import static java.lang.Math.min;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.MINUTES;

/**
 * Retry task.
 */
class FirewallTransactionQueueRetryTask
implements Runnable
{

  private static final int INITIAL_DELAY = 1 * 1000;

  private final FirewallTransactionQueue queue;

  private final ScheduledThreadPoolExecutor executor;

  private final AtomicBoolean scheduled = new AtomicBoolean();

  private final AtomicInteger delay = new AtomicInteger(INITIAL_DELAY);

  private volatile Future<?> latest;

  public FirewallTransactionQueueRetryTask(final FirewallTransactionQueue queue,
                                           final ScheduledThreadPoolExecutor executor)
  {
    this.queue = checkNotNull(queue);
    this.executor = checkNotNull(executor);
  }

  public void reset() {
    delay.set(INITIAL_DELAY);
    cancel();
    scheduled.set(false);
  }

  public boolean isReset() {
    // Example: after one schedule the stored delay is 1500, so this stays false until reset, even
    // after the run has cleared the flag.
    return delay.get() <= INITIAL_DELAY && !scheduled.get();
  }

  public void schedule() {
    if (scheduled.compareAndSet(false, true)) {
      synchronized (scheduled) {
        // back off by half the current delay each time, up to one hour
        final int currentDelay = delay.get();
        // min returns a long here, and the cap keeps the int cast in range.
        final int nextDelay = (int) min((currentDelay * 3) / 2, MINUTES.toMillis(60));
        if (delay.compareAndSet(currentDelay, nextDelay)) {
          cancel();
          latest = executor.schedule(this, currentDelay, MILLISECONDS);
        }
      }
    }
  }

  private void cancel() {
    final Future<?> current = latest;
    if (current != null) {
      // Passing false leaves a retry that is already running uninterrupted.
      current.cancel(false);
    }
  }

  @Override
  public void run() {
    // Clearing the flag first lets a failure during this retry schedule the next one.
    scheduled.set(false);
    queue.retry();
  }
}
