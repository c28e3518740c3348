/*
 * Carries one transaction through the states PENDING, SCHEDULED and RUNNING, and back to PENDING
 * for a retry, or into CANCELLED from PENDING or SCHEDULED. Every move is a compare-and-set, so
 * only one thread wins each one. Running the task hands it to the queue's processTransaction. A
 * one-count latch lets callers wait until the queue marks the task completed or it is cancelled.
 */
package com.telralix.nexus.clm.internal;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Transaction task.
 */
class FirewallTransactionQueueTransactionTask
implements Runnable
{
  private static final int PENDING = 0;

  private static final int SCHEDULED = 1;

  private static final int RUNNING = 2;

  private static final int CANCELLED = 3;

  /**
   * There is no completed state. A finished task stays RUNNING, so later schedule or cancel
   * attempts on it fail.
   */
  private final AtomicInteger state = new AtomicInteger(PENDING);

  /**
   * countDown at zero has no effect, so completing an already cancelled task is harmless.
   */
  private final CountDownLatch completed = new CountDownLatch(1);

  private final FirewallTransactionQueue queue;

  private final FirewallTransaction transaction;

  public FirewallTransactionQueueTransactionTask(final FirewallTransactionQueue queue,
                                                 final FirewallTransaction transaction)
  {
    this.queue = checkNotNull(queue);
    this.transaction = checkNotNull(transaction);
  }

  public FirewallTransaction getTransaction() {
    return transaction;
  }

  @Override
  public void run() {
    queue.processTransaction(this);
  }

  public boolean markScheduled() {
    return state.compareAndSet(PENDING, SCHEDULED);
  }

  public boolean markRunning() {
    return state.compareAndSet(SCHEDULED, RUNNING);
  }

  public boolean markPending() {
    return state.compareAndSet(RUNNING, PENDING);
  }

  /**
   * A running task cannot be cancelled and yields false.
   */
  public boolean markCancelled() {
    if (state.compareAndSet(PENDING, CANCELLED) ||
        state.compareAndSet(SCHEDULED, CANCELLED)) {
      markCompleted();
      return true;
    }
    return false;
  }

  public void markCompleted() {
    completed.countDown();
  }

  public boolean awaitCompletion(final long timeout, final TimeUnit unit)
      throws InterruptedException
    {
    return completed.await(timeout, unit);
  }
}
