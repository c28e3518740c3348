/*
 * Pauses the calling thread for a given number of milliseconds, tracing the duration.
 */
package com.telralix.nexus.clm.internal;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;

/**
 * Pause service.
 *
 */
@Named
@Singleton
public class SleepService extends ComponentSupport {

  public SleepService() {
  }

  public void sleep(long sleepMillis) throws InterruptedException {
    log.trace("Sleep for {}ms", sleepMillis);
    // Interruption during the pause propagates to the caller as InterruptedException.
    Thread.sleep(sleepMillis);
  }
}
