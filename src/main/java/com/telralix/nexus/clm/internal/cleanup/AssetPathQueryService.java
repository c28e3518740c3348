package com.telralix.nexus.clm.internal.cleanup;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.common.app.FeatureFlag;
import org.sonatype.nexus.common.entity.Continuations;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.RepositoryContent;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.store.AssetData;
import org.sonatype.nexus.repository.content.store.WrappedContent;

/**
 * Service layer that uses the Content API to retrieve
 * asset paths for a given repository.
 * <p>
 * This class will be called when the data store feature flag is true.
 */
@Named
@Singleton
@FeatureFlag(name = "nexus.datastore.enabled")
public class AssetPathQueryService implements AssetPathQuery
{
  @Override
  public Set<String> retrieveAssetPaths(final Repository repository) {
    // Streams every asset page by page through the content facet; assets whose unwrapped path is
    // null are dropped rather than added as null entries.
    return Continuations.streamOf(repository.facet(ContentFacet.class).assets()::browse)
        .map(this::assetPath)
        .filter(Optional::isPresent)
        .map(Optional::get)
        .collect(Collectors.toSet());
  }

  private Optional<String> assetPath(final Asset asset) {
    return Optional.ofNullable(((AssetData) unwrap(asset)).path());
  }

  /**
   * Wrapped content is unwrapped first so the cast to AssetData in assetPath works.
   */
  private RepositoryContent unwrap(final RepositoryContent content) {
    return (content instanceof WrappedContent) ? ((WrappedContent<?>) content).unwrap() : content;
  }
}
