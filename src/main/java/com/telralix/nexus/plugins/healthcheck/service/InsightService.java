package com.telralix.nexus.plugins.healthcheck.service;

import com.telralix.nexus.plugins.healthcheck.dto.GAVDetails;

import java.io.IOException;

import org.sonatype.nexus.proxy.maven.gav.Gav;

/**
 * Reads GAV details from the health-check data server.
 */
public interface InsightService
{
  /**
   * @return the server's answer, which the caller closes
   * @throws IOException when the server can not be reached
   */
  HttpResult getGAVDetails(Gav gav) throws IOException;

  /**
   * Reads the body as GAVDetails; the result itself still has to be closed by the caller.
   */
  GAVDetails convertGAVDetails(HttpResult result) throws IOException;
}
