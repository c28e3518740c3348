/* Stand-in for the host's (Nexus) HTTP client plan: the client builder and its request settings while they
 * are customized. */
package org.sonatype.nexus.httpclient;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.HttpClientBuilder;

public class HttpClientPlan
{
  private final HttpClientBuilder client = HttpClientBuilder.create();

  private final RequestConfig.Builder request = RequestConfig.custom();

  public HttpClientBuilder getClient() {
    return client;
  }

  public RequestConfig.Builder getRequest() {
    return request;
  }
}
