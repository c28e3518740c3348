package com.telralix.nexus.clm.internal.cleanup;

import java.io.ByteArrayInputStream;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import com.telralix.nexus.HostTestSupport;
import org.junit.jupiter.api.Test;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.rest.api.RepositoryItemIDXO;
import org.sonatype.nexus.repository.view.Request;
import org.sonatype.nexus.repository.view.ViewFacet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.sonatype.nexus.common.entity.EntityHelper.id;

class OrientAssetPathQueryServiceTest
    extends HostTestSupport
{
  @Test
  void allAssetIdsOfARepositoryOverSeveralPages() throws Exception {
    Repository repository = hosted("paged", 23);
    hosted("other", 3);
    Set<String> expected = tx(repository, tx -> StreamSupport.stream(tx.browseAssets(tx.findBucket(repository))
        .spliterator(), false).map(asset -> new RepositoryItemIDXO("paged", id(asset).getValue()).getValue())
        .collect(Collectors.toSet()));
    assertEquals(23, expected.size());
    assertEquals(expected, host.get(AssetPathQuery.class).retrieveAssetPaths(repository));
  }

  private static Repository hosted(final String name, final int assets) throws Exception {
    Repository repository = host.get(RepositoryManager.class).createHosted(name, "raw");
    for (int i = 0; i < assets; i++) {
      repository.facet(ViewFacet.class).dispatch(new Request("PUT", "file" + i, new ByteArrayInputStream(new byte[]{1})));
    }
    return repository;
  }
}
