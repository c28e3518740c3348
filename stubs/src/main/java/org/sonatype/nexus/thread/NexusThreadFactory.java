/* Stand-in for the host's (Nexus) thread factory: numbered threads named after the pool, with the given priority
 * and daemon flag. */
package org.sonatype.nexus.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NexusThreadFactory
    implements ThreadFactory
{
  private final AtomicInteger count = new AtomicInteger();

  private final String prefix;

  private final String name;

  private final int priority;

  private final boolean daemon;

  public NexusThreadFactory(final String prefix, final String name, final int priority, final boolean daemon) {
    this.prefix = prefix;
    this.name = name;
    this.priority = priority;
    this.daemon = daemon;
  }

  @Override
  public Thread newThread(final Runnable runnable) {
    Thread thread = new Thread(runnable, prefix + "-" + count.incrementAndGet() + "-" + name);
    thread.setPriority(priority);
    thread.setDaemon(daemon);
    return thread;
  }
}
