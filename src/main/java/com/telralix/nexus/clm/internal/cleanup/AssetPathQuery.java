package com.telralix.nexus.clm.internal.cleanup;

import java.util.Set;

import org.sonatype.nexus.repository.Repository;

/**
 * Service layer that retrieves
 * asset paths for a given repository.
 */
public interface AssetPathQuery {
  /**
   * Returns the set of asset paths held in the given repository; duplicates collapse because the
   * result is a set.
   */
  Set<String> retrieveAssetPaths(Repository repository);
}
