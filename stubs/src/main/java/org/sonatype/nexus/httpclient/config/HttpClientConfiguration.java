/* Stand-in for the host's (Nexus) HTTP client configuration: connection and authentication settings. */
package org.sonatype.nexus.httpclient.config;

public class HttpClientConfiguration
{
  private ConnectionConfiguration connection;

  private UsernameAuthenticationConfiguration authentication;

  public ConnectionConfiguration getConnection() {
    return connection;
  }

  public void setConnection(final ConnectionConfiguration connection) {
    this.connection = connection;
  }

  public UsernameAuthenticationConfiguration getAuthentication() {
    return authentication;
  }

  public void setAuthentication(final UsernameAuthenticationConfiguration authentication) {
    this.authentication = authentication;
  }
}
