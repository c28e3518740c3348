/* Stand-in for the host's (Nexus) event posted after commit when a committed asset got new content (blob). */
package org.sonatype.nexus.repository.storage;

public class AssetUpdatedEvent
    extends AssetEvent
{
  public AssetUpdatedEvent(final Asset asset) {
    super(asset);
  }
}
