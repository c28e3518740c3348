/* Stand-in for the host's (Nexus) HTTP connection settings. The trust store choice is ignored: this host
 * has no TLS setup of its own. */
package org.sonatype.nexus.httpclient.config;

import org.sonatype.goodies.common.Time;

public class ConnectionConfiguration
{
  private Time timeout;

  private Boolean enableCookies;

  public Time getTimeout() {
    return timeout;
  }

  public void setTimeout(final Time timeout) {
    this.timeout = timeout;
  }

  public Boolean getEnableCookies() {
    return enableCookies;
  }

  public void setEnableCookies(final Boolean enableCookies) {
    this.enableCookies = enableCookies;
  }

  public void setUseTrustStore(final boolean useTrustStore) {
  }
}
