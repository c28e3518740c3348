/* Stand-in for the host's (Nexus) username/password authentication settings of an HTTP client. */
package org.sonatype.nexus.httpclient.config;

public class UsernameAuthenticationConfiguration
{
  private String username;

  private String password;

  public String getUsername() {
    return username;
  }

  public void setUsername(final String username) {
    this.username = username;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(final String password) {
    this.password = password;
  }
}
