package com.telralix.nexus.clm.internal;

import java.util.concurrent.ThreadFactory;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.thread.NexusThreadFactory;

import static java.lang.Thread.MIN_PRIORITY;

/**
 * Makes the daemon threads that refresh the firewall ignore patterns (see {@link IsAssetAuditable}).
 */
@Named("firewall")
@Singleton
public class FirewallThreadFactory
    implements ThreadFactory
{
  /**
   * Minimum priority and daemon threads, so these threads never keep the JVM from exiting.
   */
  private final ThreadFactory delegate = new NexusThreadFactory("fwu", "Firewall-Update", MIN_PRIORITY, true);

  @Override
  public Thread newThread(final Runnable runnable) {
    return delegate.newThread(runnable);
  }
}
