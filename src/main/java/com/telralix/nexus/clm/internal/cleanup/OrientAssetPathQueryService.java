package com.telralix.nexus.clm.internal.cleanup;

import com.google.common.base.Preconditions;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.common.app.FeatureFlag;
import org.sonatype.nexus.common.entity.EntityHelper;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.browse.BrowseService;
import org.sonatype.nexus.repository.query.PageResult;
import org.sonatype.nexus.repository.query.QueryOptions;
import org.sonatype.nexus.repository.rest.api.RepositoryItemIDXO;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.internal.AssetContinuationTokenHelper;

/**
 * Service layer that uses the BrowseService to retrieve
 * asset paths for a given repository.
 * <p>
 * This class will be called when the Orient feature flag is true.
 */
@Named
@Singleton
@FeatureFlag(name = "nexus.orient.enabled")
public class OrientAssetPathQueryService implements AssetPathQuery
{
  private final BrowseService browseService;

  private final AssetContinuationTokenHelper tokenHelper;
  
  @Inject
  public OrientAssetPathQueryService(final BrowseService browseService, final AssetContinuationTokenHelper tokenHelper) {
    this.browseService = Preconditions.checkNotNull(browseService);
    this.tokenHelper = Preconditions.checkNotNull(tokenHelper);
  }

  @Override
  public Set<String> retrieveAssetPaths(Repository repository)
  {
    // A null lastID starts the browse at the first page; afterwards it carries the id of the last
    // asset seen so the next page resumes after it.
    String lastID = null;
    Set<String> assetList = new HashSet<>();
    long assetCount = 0;
    PageResult<Asset> assetBrowseResult;

    // Pages of 10 assets sorted by id ascending are fetched until the running count reaches the
    // total reported by the last page, or a page comes back empty.
    do {
      assetBrowseResult = browseService.browseAssets(repository, new QueryOptions(null,
              "id",
              "asc",
              0,
              10,
              lastID));

      for (final Asset asset : assetBrowseResult.getResults()) {
        // Round-trips the asset through a continuation token to get the id form the browse query
        // expects for resuming.
        lastID = tokenHelper.getIdFromToken(tokenHelper.getTokenFromId(asset));
        // The set holds the encoded repository item id built from the repository name and entity
        // id, not the raw asset path.
        assetList.add(new RepositoryItemIDXO(repository.getName(), EntityHelper.id(asset).getValue()).getValue());
        assetCount++;
      }
    } while (!assetBrowseResult.getResults().isEmpty() && assetCount < assetBrowseResult.getTotal());
    return new HashSet<>(assetList);
  }
}
