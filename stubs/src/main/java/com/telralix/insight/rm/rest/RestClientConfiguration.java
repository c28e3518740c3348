/* Stand-in for the IQ Server client library: the connection settings of a REST client (server URL and the
   provider of the HTTP client builder that carries credentials and timeouts). */
package com.telralix.insight.rm.rest;

import org.apache.http.impl.client.HttpClientBuilder;

public class RestClientConfiguration
{
  public interface HttpClientProvider
  {
    HttpClientBuilder createHttpClient(RestClientConfiguration configuration);
  }

  private String serverUrl;

  private HttpClientProvider httpClientProvider;

  public String getServerUrl() {
    return serverUrl;
  }

  public void setServerUrl(final String serverUrl) {
    this.serverUrl = serverUrl;
  }

  public HttpClientProvider getHttpClientProvider() {
    return httpClientProvider;
  }

  public void setHttpClientProvider(final HttpClientProvider httpClientProvider) {
    this.httpClientProvider = httpClientProvider;
  }
}
