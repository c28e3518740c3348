/*
 * Keeps one repository's firewall transactions in order, sends them to a
 * FirewallTransactionProcessor on a shared executor, and keeps the pending list in a JSON file so
 * it survives a restart. add wraps each transaction in a task, appends it to transactionTasks,
 * records it in evalTasks by component path, schedules a delayed save and dispatches whatever may
 * run now. Each task calls back into processTransaction. If that fails and the whitelist allows a
 * retry, the task goes back to pending and the backoff timer starts. Otherwise the task is removed
 * and the next runnable tasks are dispatched. The queue, the path index and the single
 * update-unquarantined slot are shared by caller threads, executor threads and the timer.
 */
package com.telralix.nexus.clm.internal;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.client.HttpResponseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.common.app.ApplicationDirectories;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.telralix.nexus.clm.internal.FirewallTransaction.newRepositoryTransaction;
import static com.telralix.nexus.clm.internal.FirewallTransactionType.DISABLE_QUARANTINE;
import static com.telralix.nexus.clm.internal.FirewallTransactionType.DISABLE_REPOSITORY;

/**
 * Transaction queue.
 */
public class FirewallTransactionQueue
{
  private static final Logger log      = LoggerFactory.getLogger(FirewallTransactionQueue.class);

  /**
   * Wrapper class to serialize transaction log as JSON.
   */
  private static class TransactionLogWrapper
  {
    /**
     * Holds the whole queue as one JSON field. A file that lacks this field leaves it null, and
     * load then fails into its catch block.
     */
    public Collection<FirewallTransaction> transactionLog;
  }

  private final String repositoryName;

  private final FirewallTransactionProcessor transactionProcessor;

  private final RetryWhitelist retryWhitelist;

  private final Executor transactionExecutor;

  /**
   * There is one file per repository under the iq work directory, named firewall-tx- plus the
   * repository name plus .json. It is rewritten while tasks are queued and deleted once the queue
   * drains.
   */
  private final File transactionFile;

  /**
   * Ignoring unknown properties lets a file load even if it holds fields that FirewallTransaction
   * does not map.
   */
  private final ObjectMapper objectMapper =
      new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

  /**
   * Queue order is dispatch order. The head is what retries and awaitEvaluation start. A task
   * leaves the queue only when it finishes, fails for good or is cancelled.
   */
  private final Queue<FirewallTransactionQueueTransactionTask> transactionTasks =
      new ConcurrentLinkedQueue<FirewallTransactionQueueTransactionTask>();

  private final FirewallTransactionQueueSaveTask saveTask;

  private final FirewallTransactionQueueRetryTask retryTask;

  /**
   * Maps a component path to the task that waiters block on. This is the earliest still-queued
   * task for that path, kept so by putIfAbsent in addTransaction and by removeEvaluation.
   */
  private final ConcurrentMap<String, FirewallTransactionQueueTransactionTask> evalTasks =
      new ConcurrentHashMap<String, FirewallTransactionQueueTransactionTask>();

  /**
   * Holds the one queued update-unquarantined task, if any. Null means the next request is queued.
   */
  private final AtomicReference<FirewallTransactionQueueTransactionTask> unquarantineUpdateTask =
      new AtomicReference<FirewallTransactionQueueTransactionTask>();

  FirewallTransactionQueue(final ApplicationDirectories applicationDirectories,
                           final String repositoryName,
                           final FirewallTransactionProcessor transactionProcessor,
                           final RetryWhitelist retryWhitelist,
                           final ScheduledThreadPoolExecutor saveExecutor,
                           final Executor transactionExecutor,
                           final ScheduledThreadPoolExecutor retryExecutor)
  {
    this.repositoryName = checkNotNull(repositoryName);
    this.transactionProcessor = checkNotNull(transactionProcessor);
    this.retryWhitelist = checkNotNull(retryWhitelist);
    this.transactionExecutor = checkNotNull(transactionExecutor);

    transactionFile =
        new File(applicationDirectories.getWorkDirectory("iq"), "firewall-tx-" + repositoryName + ".json");

    saveTask = new FirewallTransactionQueueSaveTask(this, saveExecutor);
    retryTask = new FirewallTransactionQueueRetryTask(this, retryExecutor);

    // Restores tasks saved before a restart. They are only queued here, not dispatched, and start
    // once add, awaitEvaluation or a retry runs the queue.
    load();
  }

  public boolean isEmpty() {
    return transactionTasks.isEmpty();
  }

  public void awaitEvaluation(final String path, final long timeout, final TimeUnit unit)
      throws InterruptedException
  {
    // Returns at once when no task is queued for the path. Otherwise it starts the queue head,
    // which may be a different task, then blocks until the path's task completes, is cancelled or
    // the timeout passes. The caller is not told which of these happened.
    final FirewallTransactionQueueTransactionTask transactionTask = evalTasks.get(path);

    if (transactionTask != null) {
      log.debug("Awaiting evaluation of component {}:{}", repositoryName, path);

      executeFirstTransaction();

      transactionTask.awaitCompletion(timeout, unit);
    }
  }

  public void awaitUnquarantineUpdates(final long timeout, final TimeUnit unit)
      throws InterruptedException
  {
    FirewallTransactionQueueTransactionTask transactionTask = unquarantineUpdateTask.get();

    // If no update is pending, one is queued first. The second read can still be null when that
    // task already finished and cleared the slot, and then there is nothing to wait for.
    if (transactionTask == null) {
      add(newRepositoryTransaction(FirewallTransactionType.UPDATE_UNQUARANTINED_COMPONENTS));
      transactionTask = unquarantineUpdateTask.get();
    }

    if (transactionTask != null) {
      log.debug("Awaiting update of unquarantined components in {}", repositoryName);

      transactionTask.awaitCompletion(timeout, unit);
    }
  }

  public void add(final FirewallTransaction transaction) {
    // Disabling quarantine or the repository empties the slot, so the next update request is
    // queued again even if an older one is still in the queue.
    if (DISABLE_QUARANTINE.equals(transaction.getType()) || DISABLE_REPOSITORY.equals(transaction.getType())) {
      // make sure we clear any pending unquarantine updates
      unquarantineUpdateTask.set(null);
    }

    if (DISABLE_REPOSITORY.equals(transaction.getType())) {
      // cancel any pending transactions
      for (final Iterator<FirewallTransactionQueueTransactionTask> i = transactionTasks.iterator(); i.hasNext();) {
        final FirewallTransactionQueueTransactionTask transactionTask = i.next();
        // Only pending or scheduled tasks can be cancelled. A running task stays queued and ends
        // normally. Cancelling also releases anyone waiting on the task.
        if (transactionTask.markCancelled()) {
          i.remove();
          removeEvaluation(transactionTask);
        }
      }
    }

    // A false result means a duplicate update request was dropped, so nothing is saved or
    // dispatched.
    if (addTransaction(new FirewallTransactionQueueTransactionTask(this, transaction))) {
      saveTask.schedule();

      if (retryTask.isReset()) {
        // No retry pending, so run all runnable transactions
        executeRunnableTransactions();
      }
      else {
        // When retrying don't run everything at once, only the first transaction.
        executeFirstTransaction();
      }
    }
  }

  private boolean addTransaction(final FirewallTransactionQueueTransactionTask transactionTask) {
    if (FirewallTransactionType.UPDATE_UNQUARANTINED_COMPONENTS.equals(transactionTask.getTransaction().getType())) {
      // make sure we add only one unquarantine update request to the queue
      if (!unquarantineUpdateTask.compareAndSet(null, transactionTask)) {
        return false;
      }
    }

    transactionTasks.add(transactionTask);

    String path = transactionTask.getTransaction().getPath();
    if (path != null) {
      // If an earlier task already owns the path, waiters keep blocking on that earlier task.
      evalTasks.putIfAbsent(path, transactionTask);
    }
    return true;
  }

  private void removeTransaction(final FirewallTransactionQueueTransactionTask transactionTask) {
    // Waiters are released before the task leaves the queue and the path index.
    transactionTask.markCompleted();

    transactionTasks.remove(transactionTask);

    removeEvaluation(transactionTask);

    if (FirewallTransactionType.UPDATE_UNQUARANTINED_COMPONENTS.equals(transactionTask.getTransaction().getType())) {
      // Frees the slot so that a later update request can be queued.
      unquarantineUpdateTask.set(null);
    }

    // Once the queue has drained, the next save deletes the file.
    saveTask.schedule();
  }

  private void removeEvaluation(final FirewallTransactionQueueTransactionTask transactionTask) {
    String path = transactionTask.getTransaction().getPath();
    if (path != null) {
      // Two-argument remove avoids dropping a newer task that took over the path; the next queued
      // task for the path then takes it over, so waiters block on that pending work.
      if (evalTasks.remove(path, transactionTask)) {
        transactionTasks.stream().filter(next -> path.equals(next.getTransaction().getPath())).findFirst()
            .ifPresent(next -> evalTasks.putIfAbsent(path, next));
      }
    }
  }

  /**
   * Called by the retry timer. It restarts only the head, so after a failure one transaction at a
   * time is tried until one ends and resets the timer.
   */
  void retry() {
    log.debug("Retrying pending transactions for repository {}", repositoryName);

    executeFirstTransaction();
  }

  private void executeFirstTransaction() {
    final FirewallTransactionQueueTransactionTask transactionTask = transactionTasks.peek();
    if (transactionTask != null) {
      executeTransaction(transactionTask);
    }
  }

  private void executeRunnableTransactions() {
    // Run at most one transaction per component path; stop at the first repository-level
    // transaction, which only runs if no component transaction precedes it.
    final Set<String> pendingComponents = new HashSet<>();

    // Example: with tasks evaluate a, evaluate b, evaluate a, update, evaluate c, the first a and
    // b are dispatched and the second a is skipped. The loop stops at update, so c waits. With
    // update, evaluate a, only update runs. Tasks already scheduled or running still claim their
    // path, because executeTransaction ignores them.
    for (final FirewallTransactionQueueTransactionTask transactionTask : transactionTasks) {
      if (transactionTask.getTransaction().getPath() != null) {
        if (pendingComponents.add(transactionTask.getTransaction().getPath())) {
          executeTransaction(transactionTask);
        }
      }
      else if (pendingComponents.isEmpty()) {
        executeTransaction(transactionTask);
        break;
      }
      else {
        break;
      }
    }
  }

  private void executeTransaction(final FirewallTransactionQueueTransactionTask transactionTask) {
    // Only schedule a transaction that is pending, not one already scheduled or running.
    if (transactionTask.markScheduled()) {
      transactionExecutor.execute(transactionTask);
    }
  }

  void processTransaction(final FirewallTransactionQueueTransactionTask transactionTask) {
    // Succeeds only from the SCHEDULED state, which rules out a task cancelled after it was handed
    // to the executor.
    if (!transactionTask.markRunning()) {
      // Already got cancelled before we started running
      return;
    }

    final FirewallTransaction transaction = transactionTask.getTransaction();
    // Stays false on success and on failures the whitelist rejects, so both cases end in removal.
    boolean retry = false;

    try {
      // Attempt to process the transaction.
      transactionProcessor.processTransaction(repositoryName, transaction);
    }
    catch (final Exception e) {
      // An error occurred, see if it's retryable.
      retry = retryWhitelist.doRetry(e);

      logTransactionFailed(transaction, e, retry);
    }
    finally {
      if (retry) {
        // To be retried, set the transaction to pending and start the retry timer.
        transactionTask.markPending();
        // The task keeps its place in the queue. This call does nothing if a retry is already
        // pending, and each new schedule lengthens the delay.
        retryTask.schedule();

        log.debug("Scheduled retry for transactions of repository {}", repositoryName);
      }
      else {
        // Completed or unrecoverable, move on to the next transaction.
        removeTransaction(transactionTask);
        // Any end of a task, including a permanent failure, returns the backoff to its initial
        // delay, so add goes back to dispatching all runnable tasks.
        retryTask.reset();

        log.debug("Reset retry for transactions of repository {}", repositoryName);

        executeRunnableTransactions();
      }
    }
  }

  private void logTransactionFailed(final FirewallTransaction transaction,
                                    final Exception e,
                                    final boolean retry)
  {
    String message = e.getMessage();
    // HTTP errors carry their status code; for example, a 503 response logs as HTTP 503 followed
    // by the exception message.
    if (e instanceof HttpResponseException) {
      HttpResponseException ex = (HttpResponseException) e;
      message = String.format("HTTP %d - %s", ex.getStatusCode(), ex.getMessage());
    }
    if (retry) {
      // The exception is passed as the extra argument only at debug level, so a retryable failure
      // logs its stack trace only then. SLF4J ignores the trailing null otherwise.
      log.warn("Could not send update for repository {} to IQ Server, scheduled for retry: {}. Error was: {}",
          repositoryName, transaction, message, log.isDebugEnabled() ? e : null);
    }
    else {
      // Permanent failures always log the stack trace, and the caller then drops the transaction.
      log.error("Could not send update for repository {} to IQ Server: {}. Error was: {}",
          repositoryName, transaction, message, e);
    }
  }

  private void load() {
    try {
      // A missing file means an empty queue. A path that exists but is not a regular file only
      // produces a warning.
      if (transactionFile.isFile()) {
        log.debug("Loading transaction log from {}", transactionFile);

        TransactionLogWrapper wrapper =
            objectMapper.readValue(transactionFile, TransactionLogWrapper.class);

        for (FirewallTransaction transaction : wrapper.transactionLog) {
          addTransaction(new FirewallTransactionQueueTransactionTask(this, transaction));
        }
      }
      else if (transactionFile.exists()) {
        log.warn("Could not load transaction log from {}, not a file", transactionFile);
      }
    }
    catch (final Exception e) {
      // A read or parse failure is logged, not rethrown, so construction still succeeds and the
      // queue keeps whatever tasks were added before the failure.
      log.error("Could not load transaction log from {}", transactionFile, e);
    }
  }

  /**
   * Synchronized because saves run on the save executor and, once that executor rejects work, in
   * the caller's thread, so writes must not interleave.
   */
  synchronized void save() {
    try {
      TransactionLogWrapper wrapper = new TransactionLogWrapper();
      wrapper.transactionLog = new ArrayList<FirewallTransaction>();

      // The snapshot includes scheduled and running tasks, so work in flight at shutdown is
      // replayed after a restart.
      for (FirewallTransactionQueueTransactionTask transactionTask : transactionTasks) {
        wrapper.transactionLog.add(transactionTask.getTransaction());
      }

      if (!wrapper.transactionLog.isEmpty()) {
        log.debug("Saving transaction log to {}", transactionFile);

        objectMapper.writeValue(transactionFile, wrapper);
      }
      else if (transactionFile.exists()) {
        log.debug("Deleting transaction log at {}", transactionFile);
        if (!transactionFile.delete()) {
          log.error("Could not delete transaction log at {}", transactionFile);
        }
      }
    }
    catch (final Exception e) {
      log.error("Could not save transaction log to {}", transactionFile, e);
    }
  }

}
