/*
 * Runs each batch of assets as a background task that sends an evaluation request, retrying on
 * IOException while the retry strategy allows and recording each error against the repository
 * name. Submitted futures are kept in a list; every new submission first sweeps the finished ones,
 * so a failure from an earlier batch surfaces on the next submit or in awaitCompletion. Any
 * failure or interrupt cancels every outstanding task and empties the list. Callers submit
 * batches, then call awaitCompletion to block until all of them finish.
 */
package com.telralix.nexus.clm.internal;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.scheduling.TaskInterruptedException;

/**
 * Runs audit tasks, tracks the ones not yet completed and allows cancelling them.
 *
 */
@Named
public class RepositoryAuditExecutor extends ComponentSupport
{
  private final RepositoryAuditThreadPool threadPool;

  private final EvaluationSender evaluationSender;

  private final Provider<AuditRetryStrategy> retryStrategyProvider;

  /**
   * Futures submitted and not yet confirmed successful; entries leave only after get() returns
   * normally or when cancelEvaluations clears the list.
   */
  private final List<Future<?>> undoneFutures;

  private final IQErrorManager iqErrorManager;

  private class EvaluationTask implements Callable<Void>
  {
    private final Repository repository;

    private final Collection<Asset> assets;

    public EvaluationTask(final Collection<Asset> assets, final Repository repository) {
      this.assets = Preconditions.checkNotNull(assets);
      this.repository = Preconditions.checkNotNull(repository);
    }

    @Override
    public Void call() throws Exception {
      // Obtained once per call, so the same strategy instance judges every retry of this batch.
      AuditRetryStrategy retryStrategy = retryStrategyProvider.get();
      while (true) {
        try {
          // Only IOException is retried; any other exception leaves the loop at once without an
          // error being recorded.
          evaluationSender.sendEvaluationRequest(assets, repository, "initial_audit");
          // A successful send clears the errors recorded for this repository, including those from
          // earlier failed attempts.
          iqErrorManager.reset(repository.getName());
          return null; // no exception means evaluation successfully sent
        }
        catch (IOException e) {
          iqErrorManager.addErrorMessage(repository.getName(), e);
          if (!retryStrategy.retryRequest(e)) {
            log.error("Policy evaluation for components failed", e);
            throw e;
          }
        }
      }
    }
  }

  @Inject
  public RepositoryAuditExecutor(final RepositoryAuditThreadPool threadPool,
                                 final EvaluationSender evaluationSender,
                                 final Provider<AuditRetryStrategy> retryStrategyProvider,
                                 final IQErrorManager iqErrorManager)
  {
    this.threadPool = Preconditions.checkNotNull(threadPool);
    this.evaluationSender = Preconditions.checkNotNull(evaluationSender);
    this.retryStrategyProvider = Preconditions.checkNotNull(retryStrategyProvider);
    this.undoneFutures = new LinkedList<>();
    this.iqErrorManager = Preconditions.checkNotNull(iqErrorManager);
  }

  public void executeEvaluation(final Collection<Asset> assets, final Repository repository) throws Exception {
    // Sweeping finished futures first means a failed earlier batch throws here, and this batch is
    // then never submitted.
    checkTasks(false);
    undoneFutures.add(threadPool.submit(new EvaluationTask(assets, repository)));
  }

  public void cancelEvaluations() {
    for (Future<?> future : this.undoneFutures) {
      // The true flag interrupts tasks already running, which can stop a task waiting between
      // retries.
      future.cancel(true);
    }
    undoneFutures.clear();
  }

  public void awaitCompletion() throws Exception {
    checkTasks(true);
  }

  /**
   * With wait false only futures already done are checked, so the call never blocks; with wait
   * true each future is waited on in submission order and the first failure stops the sweep.
   */
  private void checkTasks(boolean wait) throws Exception {
    for (Iterator<Future<?>> it = undoneFutures.iterator(); it.hasNext();) {
      Future<?> future = it.next();
      if (future.isDone() || wait) {
        try {
          future.get(); // check for exceptions in the task
          it.remove();
        }
        catch (ExecutionException e) {
          cancelEvaluations();
          // An Exception or Error cause, such as the IOException from a failed send, is rethrown
          // as is; any other cause leaves the ExecutionException itself to be thrown.
          Throwables.propagateIfPossible(e.getCause(), Exception.class);
          throw e;
        }
        catch (InterruptedException e) {
          cancelEvaluations();
          // The interrupt is reported as a task interruption, with the original exception kept as
          // its cause.
          TaskInterruptedException tie = new TaskInterruptedException(e.toString(), false);
          tie.initCause(e);
          throw tie;
        }
      }
    }
  }
}
