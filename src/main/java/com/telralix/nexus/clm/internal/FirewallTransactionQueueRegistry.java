/*
 * Hands out one FirewallTransactionQueue per repository name and supplies every queue with the
 * same processor, retry whitelist and three executors: one for saves, one for transactions and one
 * for retries. getQueue creates queues lazily and stores them through weak references, so a queue
 * no caller holds can be collected and is rebuilt from its JSON file on the next request. When the
 * lifecycle stops, the executors are shut down and stopping blocks until pending saves have
 * finished.
 */
package com.telralix.nexus.clm.internal;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor.DiscardPolicy;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.common.app.ApplicationDirectories;
import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.common.property.SystemPropertiesHelper;
import org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport;
import org.sonatype.nexus.thread.NexusThreadFactory;

import static com.google.common.base.Preconditions.checkNotNull;
import static java.lang.Thread.MIN_PRIORITY;
import static java.lang.Thread.NORM_PRIORITY;
import static org.sonatype.nexus.common.app.ManagedLifecycle.Phase.SERVICES;

@Named
@Singleton
@ManagedLifecycle(phase = SERVICES)
public class FirewallTransactionQueueRegistry
    extends StateGuardLifecycleSupport
{
  private final ApplicationDirectories applicationDirectories;

  private final FirewallTransactionProcessor transactionProcessor;

  private final RetryWhitelist retryWhitelist;

  private final ScheduledThreadPoolExecutor saveExecutor;

  private final ThreadPoolExecutor transactionExecutor;

  private final ScheduledThreadPoolExecutor retryExecutor;

  private final ConcurrentMap<String, WeakReference<FirewallTransactionQueue>> queuesByRepoName =
      new ConcurrentHashMap<String, WeakReference<FirewallTransactionQueue>>();

  @Inject
  public FirewallTransactionQueueRegistry(final ApplicationDirectories applicationDirectories,
                                          final FirewallTransactionProcessor transactionProcessor,
                                          final RetryWhitelist retryWhitelist)
  {
    this.applicationDirectories = checkNotNull(applicationDirectories);
    this.transactionProcessor = checkNotNull(transactionProcessor);
    this.retryWhitelist = checkNotNull(retryWhitelist);

    // A single low-priority retry thread. DiscardPolicy silently drops retries scheduled after
    // shutdown.
    retryExecutor = new ScheduledThreadPoolExecutor(1,
        new NexusThreadFactory("ftr", "Firewall-Tx-Retry", MIN_PRIORITY, true),
        new DiscardPolicy());

    // After shutdown, this handler makes each save-task schedule call write the file synchronously
    // in the calling thread, so late queue changes are still persisted.
    saveExecutor = new ScheduledThreadPoolExecutor(1,
        new NexusThreadFactory("fts", "Firewall-Tx-Save", MIN_PRIORITY, true),
        new RejectedExecutionHandler()
        {
          @Override
          public void rejectedExecution(final Runnable r, final ThreadPoolExecutor executor) {
            // never discard the save task; run in the caller's thread instead
            r.run();
          }
        });

    // The thread count follows the HTTP client connection pool size property, with a default of
    // 20.
    final int poolSize = SystemPropertiesHelper.getInteger("nexus.apacheHttpClient4x.connectionPoolSize", 20);

    // Core size equals max size and the work queue is unbounded, so at most poolSize transactions
    // run at once and the rest wait. DiscardPolicy drops work submitted after shutdown.
    transactionExecutor = new ThreadPoolExecutor(poolSize, poolSize, 30L, TimeUnit.SECONDS,
        new LinkedBlockingQueue<Runnable>(),
        new NexusThreadFactory("fte", "Firewall-Tx-Execute", NORM_PRIORITY, true), new DiscardPolicy());

    // Lets even core threads exit after 30 idle seconds.
    transactionExecutor.allowCoreThreadTimeOut(true);
  }

  private void onNexusStopped() {
    // shutdown still runs saves already scheduled, because delayed tasks execute after shutdown by
    // default. Transaction and retry work is interrupted and dropped, but those tasks stay in
    // their queues and are saved.
    saveExecutor.shutdown();
    transactionExecutor.shutdownNow();
    retryExecutor.shutdownNow();
    // Keeps waiting until the save thread ends, and sets the interrupt flag again after each
    // interruption.
    while (!saveExecutor.isTerminated()) {
      try {
        saveExecutor.awaitTermination(Integer.MAX_VALUE, TimeUnit.MILLISECONDS);
      }
      catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
  }

  public FirewallTransactionQueue getQueue(final String repositoryName) {
    WeakReference<FirewallTransactionQueue> queueRef = queuesByRepoName.get(repositoryName);
    FirewallTransactionQueue queue = queueRef != null ? queueRef.get() : null;

    if (queue == null) {
      // Building a queue loads its file, even if this instance then loses the race below and is
      // discarded.
      FirewallTransactionQueue newQueue = new FirewallTransactionQueue(
          applicationDirectories, repositoryName,
          transactionProcessor, retryWhitelist,
          saveExecutor, transactionExecutor, retryExecutor);

      queueRef = new WeakReference<FirewallTransactionQueue>(newQueue);

      // If another thread registered first, its queue is used. Its reference may already be
      // cleared, and then the loop below swaps in the new one.
      WeakReference<FirewallTransactionQueue> existingRef = queuesByRepoName.putIfAbsent(
          repositoryName, queueRef);

      queue = existingRef != null ? existingRef.get() : newQueue;

      while (queue == null) {
        // replace succeeds only if the stored reference is still the stale one. Otherwise another
        // thread changed the entry, so its value is read again and retried if it too has been
        // collected.
        if (queuesByRepoName.replace(repositoryName, existingRef, queueRef)) {
          queue = newQueue;
        }
        else {
          existingRef = queuesByRepoName.get(repositoryName);
          queue = existingRef.get();
        }
      }
    }

    return queue;
  }

  @Override
  protected void doStop() throws Exception {
    onNexusStopped();
  }
}
