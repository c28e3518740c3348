/* Stand-in for the host's (Nexus) view response status: HTTP code and message. */
package org.sonatype.nexus.repository.view;

public record Status(int code, String message)
{
  public int getCode() {
    return code;
  }

  public String getMessage() {
    return message;
  }

  public boolean isSuccessful() {
    return code >= 200 && code < 300;
  }
}
