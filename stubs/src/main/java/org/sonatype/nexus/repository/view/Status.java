/* Stand-in for the host's (Nexus) view response status: HTTP code. */
package org.sonatype.nexus.repository.view;

public record Status(int code)
{
  public int getCode() {
    return code;
  }

  public boolean isSuccessful() {
    return code >= 200 && code < 300;
  }
}
