package com.telralix.nexus.plugins.healthcheck.internal.ssl;

import com.telralix.nexus.ssl.model.TrustStoreKey;

/**
 * Selects the trust store used for requests to the health-check data server.
 */
public final class HealthCheckTrustStoreKey
    implements TrustStoreKey
{
  /**
   * The class has no state, so every caller shares this one key.
   */
  private static final HealthCheckTrustStoreKey INSTANCE = new HealthCheckTrustStoreKey();

  private HealthCheckTrustStoreKey() {
  }

  public static HealthCheckTrustStoreKey healthCheckTrustStoreKey() {
    return INSTANCE;
  }
}
