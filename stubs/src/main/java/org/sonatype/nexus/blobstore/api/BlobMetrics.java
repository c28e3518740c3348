/* Stand-in for the host's (Nexus) blob metrics: when the blob was created. */
package org.sonatype.nexus.blobstore.api;

import org.joda.time.DateTime;

public record BlobMetrics(DateTime creationTime)
{
  public DateTime getCreationTime() {
    return creationTime;
  }
}
