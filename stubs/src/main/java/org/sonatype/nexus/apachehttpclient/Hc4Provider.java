/* Stand-in for the host's (Nexus) Apache HttpClient 4 provider: a client with the host's default timeouts that
 * honours the JVM's proxy and TLS system properties. The per-request trust store key (TrustStoreKey) is not
 * acted on: this host has no trust store of its own. */
package org.sonatype.nexus.apachehttpclient;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.http.impl.client.CloseableHttpClient;
import org.sonatype.nexus.httpclient.HttpClientManager;
import org.sonatype.nexus.httpclient.config.ConfigurationCustomizer;
import org.sonatype.nexus.httpclient.config.HttpClientConfiguration;

@Named
@Singleton
public class Hc4Provider
{
  private final HttpClientManager httpClientManager;

  @Inject
  public Hc4Provider(final HttpClientManager httpClientManager) {
    this.httpClientManager = httpClientManager;
  }

  public CloseableHttpClient createHttpClient() {
    return httpClientManager.prepare(new ConfigurationCustomizer(new HttpClientConfiguration()))
        .useSystemProperties().build();
  }
}
