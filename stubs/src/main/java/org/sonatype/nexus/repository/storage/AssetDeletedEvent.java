/* Stand-in for the host's (Nexus) event posted after commit when an asset was deleted. */
package org.sonatype.nexus.repository.storage;

public class AssetDeletedEvent
    extends AssetEvent
{
  public AssetDeletedEvent(final Asset asset) {
    super(asset);
  }
}
