/* Stand-in for the host's (Nexus) event posted after commit when a new asset was committed. */
package org.sonatype.nexus.repository.storage;

public class AssetCreatedEvent
    extends AssetEvent
{
  public AssetCreatedEvent(final Asset asset) {
    super(asset);
  }
}
