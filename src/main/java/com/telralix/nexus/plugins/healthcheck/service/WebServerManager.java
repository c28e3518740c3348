package com.telralix.nexus.plugins.healthcheck.service;

import java.io.IOException;

/**
 * Keeps one {@link WebServerService} per folder name.
 */
public interface WebServerManager
{
  /**
   * @return the service for the folder, or null when it was not added yet
   */
  WebServerService getWebServer(String baseDirectory);

  WebServerService addWebServer(String baseDirectory) throws IOException;
}
