package com.telralix.nexus.plugins.healthcheck.service;

/**
 * What the installed license allows for the health-check pages.
 */
public interface LicenseService
{
  String getDefaultInsightUrl();

  boolean isCLM();

  boolean isDetailedReportSupported();
}
