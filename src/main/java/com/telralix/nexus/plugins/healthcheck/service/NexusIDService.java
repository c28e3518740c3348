package com.telralix.nexus.plugins.healthcheck.service;

/**
 * Identifies this repository manager to the health-check data server.
 */
public interface NexusIDService
{
  /**
   * Sent with every request in the X-Nexus-ID header by InsightServiceImpl.
   */
  String getNexusID();
}
