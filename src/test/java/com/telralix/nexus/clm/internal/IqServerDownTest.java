/*
 * Drives FirewallTransactionQueue and the repository audit code directly while the IqServerStub is
 * closed and then restarted on the same port. Queues are built by hand around a processor subclass
 * that records the start and end time of every attempt per repository, so the tests can measure
 * the pauses between retries. The first test checks that transactions queued while IQ is down are
 * saved to a file, retried with growing pauses, sent once IQ is back, cancelled by a later
 * DISABLE_REPOSITORY, and dropped after a failure that is not retried. The others check that an
 * audit batch backs off five times before the walk fails, and that awaitEvaluation waits for a
 * later transaction of the same path.
 */
package com.telralix.nexus.clm.internal;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import com.telralix.nexus.HostTestSupport;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.sonatype.nexus.common.app.ApplicationDirectories;
import org.sonatype.nexus.common.event.EventManager;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryManager;

import static com.telralix.nexus.clm.internal.FirewallTransaction.newComponentTransaction;
import static com.telralix.nexus.clm.internal.FirewallTransaction.newRepositoryTransaction;
import static com.telralix.nexus.clm.internal.FirewallTransactionType.DISABLE_REPOSITORY;
import static com.telralix.nexus.clm.internal.FirewallTransactionType.ENABLE_REPOSITORY;
import static com.telralix.nexus.clm.internal.FirewallTransactionType.EVALUATE_COMPONENT;
import static com.telralix.nexus.clm.internal.FirewallTransactionType.REMOVE_COMPONENT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Firewall transactions and audit batches: waits on a component's queued transactions, and IQ Server down (the IQ
 * Server stand-in is stopped and started again).
 */
class IqServerDownTest
    extends HostTestSupport
{
  /**
   * Port of the first stub, kept so startIq can restart it at the address the clm capability was
   * configured with.
   */
  static int port;

  /** repository -> start and end time of each attempt to send one of its transactions */
  final Map<String, List<Long>> attempts = new ConcurrentHashMap<>();

  @BeforeAll
  static void setUp() {
    // Configured once for the class while the stub is still running at its original port.
    configureIq();
    port = iq.port();
  }

  @Test
  void queuedWhileIqIsDownRetriedWithBackOffAndSentOnceBack() throws Exception {
    host.get(RepositoryManager.class).createProxy("down", "maven2", Files.createTempDirectory("remote"));
    // Closed before anything is queued, so every send fails until startIq runs further down.
    iq.close();

    FirewallTransactionQueue queue = queue("down");
    queue.add(newRepositoryTransaction(ENABLE_REPOSITORY));
    queue.add(newComponentTransaction("a/b.jar", REMOVE_COMPONENT));
    File file = work.resolve("iq/firewall-tx-down.json").toFile();
    await(() -> file.length() > 100); // saved 200 ms after the change
    assertEquals("{\"transactionLog\":[{\"type\":\"ENABLE_REPOSITORY\",\"path\":null},"
        + "{\"type\":\"REMOVE_COMPONENT\",\"path\":\"a/b.jar\"}]}", JSON.readTree(file).toString());
    // A second queue built for the same repository name loads the saved log, so queued
    // transactions outlive the queue object.
    assertFalse(queue("down").isEmpty()); // a new queue of the repository loads the file

    // passivating while IQ is down: DISABLE_REPOSITORY cancels the transactions waiting for their retry
    FirewallTransactionQueue gone = queue("gone");
    gone.add(newComponentTransaction("c/d.jar", REMOVE_COMPONENT));
    // Two entries are one finished attempt (a start and an end), so the component transaction has
    // failed once and is now waiting for its retry.
    await(() -> attempts("gone").size() == 2);
    gone.add(newRepositoryTransaction(DISABLE_REPOSITORY));

    List<Long> down = attempts("down");
    // Eight entries are four attempts recorded as start and end pairs.
    await(() -> down.size() >= 8); // retried 1 s, then 1.5 s after a failure (a transaction added meanwhile runs at once)
    List<Long> pauses = new ArrayList<>();
    // A pause is the gap from one attempt's end (odd index) to the next attempt's start (even
    // index); gaps of 100 ms or less are runs right after the last one and are skipped. For
    // example, attempts 0–10, 1010–1020 and 2520–2530 give pauses of 1000 and 1500, which pass
    // both checks.
    for (int i = 2; i < down.size(); i += 2) {
      if (down.get(i) - down.get(i - 1) > 100) {
        pauses.add(down.get(i) - down.get(i - 1));
      }
    }
    // The second pause must be at least 300 ms longer than the first; down::toString puts the raw
    // times into the failure message.
    assertTrue(pauses.size() >= 2 && pauses.get(0) >= 900 && pauses.get(1) >= pauses.get(0) + 300, down::toString);

    // Restarted on the saved port so the configured URL reaches it again.
    startIq(port);
    // The file disappearing shows that the emptied queue has deleted its saved log.
    await(() -> queue.isEmpty() && gone.isEmpty() && !file.exists());
    // Sorted, so the order of sends across queues does not matter, and with the repository segment
    // removed from each path. Only the audit/false call appears for gone, so its cancelled
    // REMOVE_COMPONENT never reached IQ.
    assertEquals(List.of("DELETE down/components {pathname=a/b.jar} 204", "GET api/v2/firewall/ignorePatterns {} 200",
        "PUT down/audit/true {} 204", "PUT gone/audit/false {} 204"), iq.calls().stream().map(call -> call.get("method")
        + " " + ((String) call.get("path")).replaceFirst("api/v2/firewall/repositories/[^/]+/", "") + " "
        + call.get("query") + " " + call.get("status")).sorted().toList());

    // a failure that is not retried (404: repository unknown at IQ) drops the transaction
    FirewallTransactionQueue unknown = queue("unknown");
    unknown.add(newComponentTransaction("e/f.jar", REMOVE_COMPONENT));
    // An empty queue alone does not prove there was only one try; the sleep outlasts the 1 s retry
    // pause, and afterwards exactly one attempt (two times) must be recorded.
    await(unknown::isEmpty);
    Thread.sleep(1200);
    assertEquals(2, attempts("unknown").size());
  }

  @Test
  void auditBatchRetriedBoundedThenTheAuditFailsAndResumesLater() throws Exception {
    Path remote = Files.createTempDirectory("remote");
    Files.createDirectories(remote.resolve("org/a/1.0"));
    Files.writeString(remote.resolve("org/a/1.0/a-1.0.jar"), "a");
    Repository repository = host.get(RepositoryManager.class).createProxy("audited", "maven2", remote);
    // Downloading the jar through the proxy stores an asset for the walk to audit.
    assertEquals(200, http("GET", "/repository/audited/org/a/1.0/a-1.0.jar", null).statusCode());
    RepositoryAttributeStorage storage = host.get(RepositoryAttributeStorage.class);
    storage.setAuditEnabled("audited", true);
    // Read before the walk so it can be compared with the stored value afterwards.
    String timestamp = storage.getAuditTimestamp("audited");

    List<Long> pauses = new CopyOnWriteArrayList<>();
    // Records each requested pause instead of sleeping, so the back-off adds no time to the test.
    SleepService sleepService = new SleepService()
    {
      @Override
      public void sleep(final long sleepMillis) {
        pauses.add(sleepMillis);
      }
    };
    // Built by hand so that its retry strategy uses the recording sleep; the other collaborators
    // come from the host.
    RepositoryAuditExecutor executor = new RepositoryAuditExecutor(host.get(RepositoryAuditThreadPool.class),
        host.get(EvaluationSender.class), () -> new AuditRetryStrategy(sleepService, host.get(RetryWhitelist.class)),
        host.get(IQErrorManager.class));
    RepositoryAuditFileWalkerProcessor walker = new RepositoryAuditFileWalkerProcessor(executor, storage,
        host.get(IsAssetAuditable.class));
    iq.close();
    try {
      // With IQ closed every batch send fails, and the walk ends with an IOException once the
      // retries are used up.
      assertThrows(IOException.class, () -> walker.walk(repository, timestamp));
    }
    finally {
      // In finally, so the stub comes back even if the assertion fails and later tests in the
      // class still reach IQ.
      startIq(port);
    }
    // The pause doubles from 1 s: 1000, 2000, 4000, 8000 and 16000 ms, five retries and no more.
    assertEquals(List.of(1000L, 2000L, 4000L, 8000L, 16000L), pauses);
    assertEquals(timestamp, storage.getAuditTimestamp("audited")); // kept: the next activation audits again
    assertTrue(host.get(IQErrorManager.class).getErrorMessage("audited").startsWith("Error communicating with IQ"));
  }

  @Test
  void awaitEvaluationWaitsForTheNextTransactionOfThePath() throws Exception {
    // Each permit lets one blocked processTransaction return; started counts how many calls have
    // begun.
    Semaphore sent = new Semaphore(0);
    AtomicInteger started = new AtomicInteger();
    FirewallTransactionProcessor processor = new FirewallTransactionProcessor(host.get(RestClientProvider.class),
        host.get(RepositoryManager.class), host.get(EventManager.class), host.get(EvaluationSender.class),
        host.get(QuarantineStatusUtil.class), host.get(UnquarantinedComponentsUpdater.class))
    {
      @Override
      public void processTransaction(final String repositoryName, final FirewallTransaction transaction) {
        started.incrementAndGet();
        sent.acquireUninterruptibly();
      }
    };
    // This queue gets its own executors, separate from those of every other queue.
    FirewallTransactionQueue queue = new FirewallTransactionQueue(host.get(ApplicationDirectories.class), "twice",
        processor, host.get(RetryWhitelist.class), new ScheduledThreadPoolExecutor(1),
        Executors.newCachedThreadPool(), new ScheduledThreadPoolExecutor(1));
    queue.add(newComponentTransaction("a/b.jar", EVALUATE_COMPONENT));
    queue.add(newComponentTransaction("a/b.jar", EVALUATE_COMPONENT));
    // One permit: the first transaction finishes, then the second starts and blocks.
    sent.release();
    await(() -> started.get() == 2); // the first is done, the second runs
    // The second permit comes 300 ms later from another thread, so awaitEvaluation has to stay
    // blocked until the running transaction for a/b.jar ends.
    Executors.newSingleThreadScheduledExecutor().schedule(() -> sent.release(), 300, TimeUnit.MILLISECONDS);
    long start = System.currentTimeMillis();
    queue.awaitEvaluation("a/b.jar", 5, TimeUnit.SECONDS);
    // The check asks for 250 ms rather than 300, leaving 50 ms of slack for timer and scheduling
    // imprecision.
    assertTrue(System.currentTimeMillis() - start >= 250);
    await(queue::isEmpty);
  }

  List<Long> attempts(final String repository) {
    // Each list is created on first use and is copy-on-write, so processor threads can append
    // while the test reads it.
    return attempts.computeIfAbsent(repository, name -> new CopyOnWriteArrayList<>());
  }

  FirewallTransactionQueue queue(final String repository) {
    // Wraps the real processing and records the start and end in finally, so failed attempts are
    // counted too.
    FirewallTransactionProcessor processor = new FirewallTransactionProcessor(host.get(RestClientProvider.class),
        host.get(RepositoryManager.class), host.get(EventManager.class), host.get(EvaluationSender.class),
        host.get(QuarantineStatusUtil.class), host.get(UnquarantinedComponentsUpdater.class))
    {
      @Override
      public void processTransaction(final String repositoryName, final FirewallTransaction transaction)
          throws IOException
      {
        long start = System.currentTimeMillis();
        try {
          super.processTransaction(repositoryName, transaction);
        }
        finally {
          attempts(repositoryName).addAll(List.of(start, System.currentTimeMillis()));
        }
      }
    };
    return new FirewallTransactionQueue(host.get(ApplicationDirectories.class), repository, processor,
        host.get(RetryWhitelist.class), new ScheduledThreadPoolExecutor(1), Executors.newCachedThreadPool(),
        new ScheduledThreadPoolExecutor(1));
  }
}
