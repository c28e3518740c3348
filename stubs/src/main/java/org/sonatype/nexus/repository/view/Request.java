/* Stand-in for the host's (Nexus) view request: the HTTP method (action), the path in the repository and the body. */
package org.sonatype.nexus.repository.view;

import java.io.InputStream;

import javax.annotation.Nullable;

public class Request
{
  private final String action;

  private final String path;

  private final InputStream body;

  public Request(final String action, final String path, @Nullable final InputStream body) {
    this.action = action;
    // Paths are kept without the leading slash, unlike Nexus, whose request paths start with one.
    this.path = path.startsWith("/") ? path.substring(1) : path;
    this.body = body;
  }

  public String getAction() {
    return action;
  }

  public String getPath() {
    return path;
  }

  @Nullable
  public InputStream getBody() {
    return body;
  }
}
