/* Stand-in for the host's (Nexus) blob metrics: when the blob was created and its size. */
package org.sonatype.nexus.blobstore.api;

import org.joda.time.DateTime;

public record BlobMetrics(DateTime creationTime, long contentSize)
{
  public DateTime getCreationTime() {
    return creationTime;
  }
}
