/*
 * Sends the insight service's HTTP requests through a per-request context that names the health
 * check trust store. The constructor only forwards its URL, ID and HTTP client collaborators to
 * the base insight service.
 */
package com.telralix.nexus.plugins.healthcheck.service.impl;

import com.telralix.nexus.plugins.healthcheck.internal.ssl.HealthCheckTrustStoreKey;
import com.telralix.nexus.plugins.healthcheck.service.NexusIDService;
import com.telralix.nexus.plugins.healthcheck.service.UrlService;
import com.telralix.nexus.ssl.model.TrustStoreKey;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.BasicHttpContext;
import org.sonatype.nexus.apachehttpclient.Hc4Provider;

/**
 * Uses {@link HealthCheckTrustStoreKey#healthCheckTrustStoreKey()}.
 */
@Singleton
@Named
public class ProInsightServiceImpl
    extends InsightServiceImpl
{

  @Inject
  public ProInsightServiceImpl(final UrlService urlService,
                               final NexusIDService idService,
                               final Hc4Provider hc4Provider)
  {
    super(urlService, idService, hc4Provider);
  }

  protected HttpResponse execute(final HttpUriRequest method) throws IOException {
    // select the health check trust store for this request
    BasicHttpContext httpContext = new BasicHttpContext();
    // A new context is created for every call, so this trust store key is attached to one request
    // only and does not carry over to others.
    httpContext.setAttribute(TrustStoreKey.HTTP_CTX_KEY, HealthCheckTrustStoreKey.healthCheckTrustStoreKey());
    return getHttpClient().execute(method, httpContext);
  }

}
