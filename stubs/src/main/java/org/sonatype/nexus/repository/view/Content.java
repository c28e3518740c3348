/* Stand-in for the host's (Nexus) view content: a payload with attributes by type (the served Asset among them). */
package org.sonatype.nexus.repository.view;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class Content
    implements Payload
{
  private final byte[] bytes;

  private final String contentType;

  private final Attributes attributes = new Attributes();

  public Content(final byte[] bytes, final String contentType) {
    this.bytes = bytes;
    this.contentType = contentType;
  }

  @Override
  public InputStream openInputStream() {
    return new ByteArrayInputStream(bytes);
  }

  @Override
  public String getContentType() {
    return contentType;
  }

  public Attributes getAttributes() {
    return attributes;
  }

  public static class Attributes
  {
    private final Map<Class<?>, Object> values = new HashMap<>();

    @Nullable
    public <T> T get(final Class<T> type) {
      return type.cast(values.get(type));
    }

    public <T> void set(final Class<T> type, final T value) {
      values.put(type, value);
    }
  }
}
