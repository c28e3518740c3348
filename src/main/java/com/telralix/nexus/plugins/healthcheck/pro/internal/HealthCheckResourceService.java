package com.telralix.nexus.plugins.healthcheck.pro.internal;

import java.io.IOException;

import javax.ws.rs.core.Response;

/**
 * Renders the health-check pages; implemented by
 * {@link com.telralix.nexus.plugins.healthcheck.service.impl.HeatlhCheckResourceService}.
 */
public interface HealthCheckResourceService
{
  /**
   * @return the error page showing the message
   */
  Response processError(String message) throws IOException;
}
