/* Stand-in for the host's (Nexus) HTTP response builders. */
package org.sonatype.nexus.repository.http;

import java.nio.charset.StandardCharsets;

import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.Status;

public final class HttpResponses
{
  private HttpResponses() {
  }

  public static Response ok(final Payload payload) {
    return new Response(new Status(200), payload);
  }

  public static Response created() {
    return new Response(new Status(201), null);
  }

  public static Response noContent() {
    return new Response(new Status(204), null);
  }

  public static Response forbidden(final String message) {
    return error(403, message);
  }

  public static Response notFound(final String message) {
    return error(404, message);
  }

  public static Response methodNotAllowed(final String method) {
    return error(405, "Method not allowed: " + method);
  }

  private static Response error(final int code, final String message) {
    return new Response(new Status(code),
        new Content(message.getBytes(StandardCharsets.UTF_8), "text/plain; charset=UTF-8"));
  }
}
