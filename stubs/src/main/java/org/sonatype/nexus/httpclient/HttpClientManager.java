/* Stand-in for the host's (Nexus) HTTP client manager: prepares a client builder with the host's defaults
 * (20 second timeouts) and the given customization. */
package org.sonatype.nexus.httpclient;

import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.http.impl.client.HttpClientBuilder;
import org.sonatype.nexus.httpclient.config.ConfigurationCustomizer;

@Named
@Singleton
public class HttpClientManager
{
  private static final int DEFAULT_TIMEOUT_MILLIS = 20_000;

  public HttpClientBuilder prepare(final ConfigurationCustomizer customizer) {
    HttpClientPlan plan = new HttpClientPlan();
    plan.getRequest().setConnectTimeout(DEFAULT_TIMEOUT_MILLIS).setSocketTimeout(DEFAULT_TIMEOUT_MILLIS);
    customizer.customize(plan);
    return plan.getClient().setDefaultRequestConfig(plan.getRequest().build());
  }
}
