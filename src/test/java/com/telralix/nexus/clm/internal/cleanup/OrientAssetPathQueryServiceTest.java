/*
 * Checks that the asset-path query returns the REST item id of every asset in one repository and
 * nothing from other repositories. It also checks that the query ends when the browse service
 * reports a larger total than its pages hold. Repositories are raw hosted ones, filled through
 * `hosted` with one-byte files stored by a PUT through the view facet.
 */
package com.telralix.nexus.clm.internal.cleanup;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import com.telralix.nexus.HostTestSupport;
import org.junit.jupiter.api.Test;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.browse.BrowseService;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.query.PageResult;
import org.sonatype.nexus.repository.query.QueryOptions;
import org.sonatype.nexus.repository.rest.api.RepositoryItemIDXO;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.internal.AssetContinuationTokenHelper;
import org.sonatype.nexus.repository.view.Request;
import org.sonatype.nexus.repository.view.ViewFacet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.sonatype.nexus.common.entity.EntityHelper.id;

class OrientAssetPathQueryServiceTest
    extends HostTestSupport
{
  @Test
  void allAssetIdsOfARepositoryOverSeveralPages() throws Exception {
    Repository repository = hosted("paged", 23);
    // A second repository with its own assets must not leak into the result for "paged".
    hosted("other", 3);
    // The expected set comes from browsing the bucket directly, with each asset id encoded as a
    // `RepositoryItemIDXO` for "paged". This is the same form the query must return, so the two
    // sets compare element for element.
    Set<String> expected = tx(repository, tx -> StreamSupport.stream(tx.browseAssets(tx.findBucket(repository))
        .spliterator(), false).map(asset -> new RepositoryItemIDXO("paged", id(asset).getValue()).getValue())
        .collect(Collectors.toSet()));
    assertEquals(23, expected.size());
    assertEquals(expected, host.get(AssetPathQuery.class).retrieveAssetPaths(repository));
  }

  @Test
  void endsAtAnEmptyPageWhenTheTotalCountsMoreThanThePagesHold() throws Exception {
    Repository repository = hosted("removed", 3);
    // The total is inflated by one on every page, as if an asset was counted and then deleted
    // before it was read. A query that pages until it has seen the total would never get there.
    BrowseService browseService = new BrowseService()
    {
      @Override
      public PageResult<Asset> browseAssets(final Repository repository, final QueryOptions options) {
        PageResult<Asset> page = super.browseAssets(repository, options);
        return new PageResult<>(page.getTotal() + 1, page.getResults()); // counted, then removed
      }
    };
    AssetPathQuery query = new OrientAssetPathQueryService(browseService, host.get(AssetContinuationTokenHelper.class));
    // The preemptive timeout turns an endless paging loop into a failure after five seconds
    // instead of a hang. The three stored assets must still all come back.
    assertEquals(3, assertTimeoutPreemptively(Duration.ofSeconds(5), () -> query.retrieveAssetPaths(repository)).size());
  }

  /**
   * Creates a raw hosted repository holding `assets` files named file0, file1 and so on, each one
   * byte long. Zero leaves the repository empty.
   */
  private static Repository hosted(final String name, final int assets) throws Exception {
    Repository repository = host.get(RepositoryManager.class).createHosted(name, "raw");
    for (int i = 0; i < assets; i++) {
      repository.facet(ViewFacet.class).dispatch(new Request("PUT", "file" + i, new ByteArrayInputStream(new byte[]{1})));
    }
    return repository;
  }
}
