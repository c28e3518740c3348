/* Stand-in for the host's (Nexus) view response: status and optional payload. */
package org.sonatype.nexus.repository.view;

import javax.annotation.Nullable;

public record Response(Status status, @Nullable Payload payload)
{
  public Status getStatus() {
    return status;
  }

  @Nullable
  public Payload getPayload() {
    return payload;
  }
}
