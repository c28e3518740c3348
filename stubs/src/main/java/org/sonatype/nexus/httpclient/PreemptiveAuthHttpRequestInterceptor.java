/* Stand-in for the host's (Nexus) preemptive authentication: sends Basic credentials of the request's target
 * with the first request instead of waiting for a challenge. */
package org.sonatype.nexus.httpclient;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.protocol.HttpContext;

public class PreemptiveAuthHttpRequestInterceptor
    implements HttpRequestInterceptor
{
  @Override
  public void process(final HttpRequest request, final HttpContext context) {
    HttpClientContext clientContext = HttpClientContext.adapt(context);
    AuthState authState = clientContext.getTargetAuthState();
    CredentialsProvider credentialsProvider = clientContext.getCredentialsProvider();
    if (authState != null && authState.getAuthScheme() == null && credentialsProvider != null) {
      Credentials credentials = credentialsProvider.getCredentials(new AuthScope(clientContext.getTargetHost()));
      if (credentials != null) {
        authState.update(new BasicScheme(), credentials);
      }
    }
  }
}
