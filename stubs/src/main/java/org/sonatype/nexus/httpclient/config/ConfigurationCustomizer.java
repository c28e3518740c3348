/* Stand-in for the host's (Nexus) HTTP client configuration customizer: applies a configuration to a plan
 * (credentials, connect and socket timeouts, cookies). */
package org.sonatype.nexus.httpclient.config;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.sonatype.nexus.httpclient.HttpClientPlan;

public class ConfigurationCustomizer
{
  private final HttpClientConfiguration configuration;

  public ConfigurationCustomizer(final HttpClientConfiguration configuration) {
    this.configuration = configuration;
  }

  public void customize(final HttpClientPlan plan) {
    ConnectionConfiguration connection = configuration.getConnection();
    if (connection != null) {
      if (connection.getTimeout() != null) {
        int millis = connection.getTimeout().toMillisI();
        plan.getRequest().setConnectTimeout(millis).setSocketTimeout(millis);
      }
      if (Boolean.FALSE.equals(connection.getEnableCookies())) {
        plan.getClient().disableCookieManagement();
      }
    }
    UsernameAuthenticationConfiguration authentication = configuration.getAuthentication();
    if (authentication != null) {
      BasicCredentialsProvider credentials = new BasicCredentialsProvider();
      credentials.setCredentials(AuthScope.ANY,
          new UsernamePasswordCredentials(authentication.getUsername(), authentication.getPassword()));
      plan.getClient().setDefaultCredentialsProvider(credentials);
    }
  }
}
