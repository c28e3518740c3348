/*
 * Quarantine outcomes for an asset; the request handler serves only ALLOW, others get 403.
 */
package com.telralix.nexus.clm.internal;

public enum QuarantineStatus
{
  ALLOW,
  DENY,
  /**
   * Means no status is stored yet; the handler briefly awaits evaluation.
   */
  PENDING
}
