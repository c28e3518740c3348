/*
 * Fetches GAV details from the health-check data server. getGAVDetails builds and executes the
 * request, and convertGAVDetails parses a result's body with Jackson. The HttpClient is created
 * lazily on first use and then shared by all requests. execute and getHttpClient are protected
 * hooks that a subclass can override.
 */
package com.telralix.nexus.plugins.healthcheck.service.impl;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.escape.Escaper;
import com.google.common.net.UrlEscapers;
import com.telralix.nexus.plugins.healthcheck.dto.GAVDetails;
import com.telralix.nexus.plugins.healthcheck.service.HttpResult;
import com.telralix.nexus.plugins.healthcheck.service.InsightService;
import com.telralix.nexus.plugins.healthcheck.service.NexusIDService;
import com.telralix.nexus.plugins.healthcheck.service.UrlService;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.sonatype.nexus.apachehttpclient.Hc4Provider;
import org.sonatype.nexus.proxy.maven.gav.Gav;

/**
 * Asks the data server for GET {url}gav/{groupId}/{artifactId}/{version}, sending this instance's id in
 * the {@value #NEXUS_ID_HEADER} header; the answer is JSON of {@link GAVDetails}. The bound
 * {@link InsightService} is the subclass {@link ProInsightServiceImpl}.
 */
public class InsightServiceImpl
    implements InsightService
{
  public static final String NEXUS_ID_HEADER = "X-Nexus-ID";

  private final UrlService urlService;

  private final NexusIDService idService;

  private final Hc4Provider hc4Provider;

  /**
   * Unknown JSON fields are ignored, so extra fields sent by the server do not fail parsing.
   */
  private final ObjectMapper mapper = new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

  private HttpClient httpClient;

  public InsightServiceImpl(final UrlService urlService, final NexusIDService idService, final Hc4Provider hc4Provider) {
    this.urlService = urlService;
    this.idService = idService;
    this.hc4Provider = hc4Provider;
  }

  @Override
  public HttpResult getGAVDetails(final Gav gav) throws IOException {
    // Each coordinate is escaped as a single path segment, so a "/" inside it cannot add a
    // segment. For example, version "1.0/x" becomes "1.0%2Fx".
    Escaper escaper = UrlEscapers.urlPathSegmentEscaper();
    HttpGet get = new HttpGet(urlService.getInsightUrl() + "gav/" + escaper.escape(gav.getGroupId()) + "/"
        + escaper.escape(gav.getArtifactId()) + "/" + escaper.escape(gav.getVersion()));
    get.setHeader(NEXUS_ID_HEADER, idService.getNexusID());
    return new HttpResult(execute(get));
  }

  @Override
  public GAVDetails convertGAVDetails(final HttpResult result) throws IOException {
    // try-with-resources closes the body stream even when parsing fails; the caller still closes
    // the result itself.
    try (InputStream in = result.getInputStream()) {
      return mapper.readValue(in, GAVDetails.class);
    }
  }

  protected HttpResponse execute(final HttpUriRequest method) throws IOException {
    return getHttpClient().execute(method);
  }

  /**
   * Synchronized so that concurrent first calls create only one client.
   */
  protected synchronized HttpClient getHttpClient() {
    if (httpClient == null) {
      httpClient = hc4Provider.createHttpClient();
    }
    return httpClient;
  }
}
