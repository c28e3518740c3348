/* Stand-in for the host's (Nexus) asset event: the repository and a copy of the asset as it was stored (or deleted). */
package org.sonatype.nexus.repository.storage;

public abstract class AssetEvent
{
  private final Asset asset;

  AssetEvent(final Asset asset) {
    this.asset = asset;
  }

  public String getRepositoryName() {
    return asset.bucket().repositoryName();
  }

  public Asset getAsset() {
    return asset;
  }
}
