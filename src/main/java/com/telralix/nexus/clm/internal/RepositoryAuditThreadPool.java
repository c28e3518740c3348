/*
 * Shared fixed-size pool for audit tasks, sized by a system property with a default of 10. It
 * queues at most that many waiting tasks, and threads, core threads included, end after 30 seconds
 * idle.
 */
package com.telralix.nexus.clm.internal;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.common.property.SystemPropertiesHelper;
import org.sonatype.nexus.thread.NexusThreadFactory;

import static java.lang.Thread.NORM_PRIORITY;

@Named
@Singleton
public class RepositoryAuditThreadPool {

  /**
   * With the default of 10, ten tasks run, ten wait, and an eleventh waiting task runs on the
   * thread that submits it.
   */
  private final int poolSize = SystemPropertiesHelper.getInteger("nexus.firewall.audit.threadCount", 10);

  private final ThreadPoolExecutor executor;

  {
    // once all threads are busy and the queue is full, tasks run on the submitting thread
    executor = new ThreadPoolExecutor(poolSize, poolSize, 30, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(poolSize),
            new NexusThreadFactory("fwa", "Firewall-Audit", NORM_PRIORITY, true), new ThreadPoolExecutor.CallerRunsPolicy());

    // Lets even core threads end after 30 seconds idle, so an idle pool holds no threads.
    executor.allowCoreThreadTimeOut(true);
  }

  /**
   * Returns the executor's future; a task run on the caller's thread has finished before this
   * returns.
   */
  public <T> Future<T> submit(Callable<T> task) {
    return executor.submit(task);
  }
}
