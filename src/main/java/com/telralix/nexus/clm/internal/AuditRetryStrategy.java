package com.telralix.nexus.clm.internal;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.goodies.common.ComponentSupport;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Retry policy for one audit batch: retryable failures are retried after a doubling pause (1 s,
 * 2 s, 4 s, ...) at most {@link #MAX_RETRIES} times. Not a singleton; each batch gets its own.
 */
@Named
public class AuditRetryStrategy
    extends ComponentSupport
{
  static final int MAX_RETRIES = 5;

  static final long INITIAL_PAUSE_MILLIS = 1000;

  private final SleepService sleepService;

  private final RetryWhitelist retryWhitelist;

  /**
   * Counts retries made so far and is never reset, so one instance serves one batch only.
   */
  private int retries;

  @Inject
  public AuditRetryStrategy(final SleepService sleepService, final RetryWhitelist retryWhitelist) {
    this.sleepService = checkNotNull(sleepService);
    this.retryWhitelist = checkNotNull(retryWhitelist);
  }

  /**
   * Returns true after pausing if the request should be sent again, false once the failure is not
   * retryable or the retries are used up.
   */
  public boolean retryRequest(final IOException e) throws InterruptedException {
    // Checked before pausing, so the sixth failure returns false at once.
    if (retries >= MAX_RETRIES || !retryWhitelist.doRetry(e)) {
      return false;
    }
    // Shifting by the count before incrementing gives pauses of 1000, 2000, 4000, 8000 and 16000
    // ms, 31 s in all.
    long pause = INITIAL_PAUSE_MILLIS << retries++;
    log.warn("Audit request failed, retry {} of {} in {} ms: {}", retries, MAX_RETRIES, pause, e.toString());
    sleepService.sleep(pause);
    return true;
  }
}
