package com.telralix.nexus.plugins.healthcheck.service;

/**
 * Where the health-check data server is.
 */
public interface UrlService
{
  /**
   * @return base URL of the health-check data server, ending with "/"
   */
  String getInsightUrl();
}
