/*
 * Writes the queue's file at most once per 200 ms window. The first schedule call arms a delayed
 * run, and later calls do nothing until it runs. The flag is cleared before saving, so changes
 * made during a save trigger another save.
 */
package com.telralix.nexus.clm.internal;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

import static com.google.common.base.Preconditions.checkNotNull;
import static java.util.concurrent.TimeUnit.MILLISECONDS;

/**
 * Save task.
 */
class FirewallTransactionQueueSaveTask
    implements Runnable
{

  private final FirewallTransactionQueue queue;

  private final ScheduledThreadPoolExecutor executor;

  private final AtomicBoolean scheduled = new AtomicBoolean();

  public FirewallTransactionQueueSaveTask(final FirewallTransactionQueue queue,
                                          final ScheduledThreadPoolExecutor executor)
  {
    this.queue = checkNotNull(queue);
    this.executor = checkNotNull(executor);
  }

  public void schedule() {
    if (scheduled.compareAndSet(false, true)) {
      executor.schedule(this, 200, MILLISECONDS);
    }
  }

  @Override
  public void run() {
    scheduled.set(false);
    queue.save();
  }
}
