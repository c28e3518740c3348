/* Stand-in for the host's (Nexus) blob: immutable content bytes held in memory, with their metrics. */
package org.sonatype.nexus.blobstore.api;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.joda.time.DateTime;

public class Blob
{
  private final BlobRef id;

  private final byte[] content;

  private final BlobMetrics metrics;

  public Blob(final BlobRef id, final byte[] content) {
    this.id = id;
    this.content = content.clone();
    this.metrics = new BlobMetrics(DateTime.now());
  }

  public BlobRef getId() {
    return id;
  }

  public InputStream getInputStream() {
    return new ByteArrayInputStream(content);
  }

  public BlobMetrics getMetrics() {
    return metrics;
  }
}
