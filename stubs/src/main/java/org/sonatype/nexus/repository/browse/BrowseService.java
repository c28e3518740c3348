/* Stand-in for the host's (Nexus) browse service: pages through a repository's assets (a group's: its members'),
   filtered by name, sorted, resuming after the last id seen; the total counts all matching assets. */
package org.sonatype.nexus.repository.browse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Named;
import javax.inject.Singleton;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.group.GroupFacet;
import org.sonatype.nexus.repository.query.PageResult;
import org.sonatype.nexus.repository.query.QueryOptions;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.StorageFacet;
import org.sonatype.nexus.repository.storage.StorageTx;
import org.sonatype.nexus.transaction.Transactional;
import org.sonatype.nexus.transaction.UnitOfWork;

@Named
@Singleton
public class BrowseService
{
  public PageResult<Asset> browseAssets(final Repository repository, final QueryOptions options) {
    List<Repository> repositories =
        repository.optionalFacet(GroupFacet.class).map(GroupFacet::allMembers).orElse(List.of(repository));
    Map<String, Object> params = new HashMap<>();
    params.put("filter", "%" + options.filter() + "%");
    params.put("lastId", options.lastId());
    String filter = options.filter() == null ? null : "name LIKE :filter";
    String page = filter == null ? "id > :lastId" : filter + " AND id > :lastId";
    return Transactional.operation.withDb(repository.facet(StorageFacet.class).txSupplier()).call(() -> {
      StorageTx tx = UnitOfWork.currentTx();
      long total = Iterables.size(tx.findAssets(filter, params, repositories, null));
      Iterable<Asset> results = tx.findAssets(options.lastId() == null ? filter : page, params, repositories,
          "ORDER BY " + options.sortProperty() + " " + options.sortDirection() +
              " SKIP " + options.start() + " LIMIT " + options.limit());
      return new PageResult<>(total, Lists.newArrayList(results));
    });
  }
}
