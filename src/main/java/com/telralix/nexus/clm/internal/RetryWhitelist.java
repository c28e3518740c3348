/*
 * Decides whether a failed request should be retried: only IOExceptions qualify, and HTTP response
 * errors only for a fixed set of status codes.
 */
package com.telralix.nexus.clm.internal;

import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.util.Set;

import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.http.client.HttpResponseException;
import org.sonatype.goodies.common.ComponentSupport;

/**
 * Whitelist of exceptions to retry.
 *
 */
@Named
@Singleton
public class RetryWhitelist
    extends ComponentSupport
{
  private final Set<Integer> statusCodeWhitelist = ImmutableSet.of(502, 503, 504, 401, 403, 402);

  /**
   * An HTTP 503 is retried, an HTTP 500 is not, a plain IOException is retried, and any exception
   * that is not an IOException is not.
   */
  public boolean doRetry(Exception exception) {
    if (exception instanceof HttpResponseException) {
      int statusCode = ((HttpResponseException) exception).getStatusCode();
      if (!statusCodeWhitelist.contains(statusCode)) {
        log.debug("Retry statusCode={} doRetry=false", statusCode);
        return false;
      }
    }
    return exception instanceof IOException;
  }

}
