/* Stand-in for the host's (Nexus) search utilities: the repository a search document names. */
package org.sonatype.nexus.repository.search.query;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryManager;

@Named
@Singleton
public class ElasticSearchUtils
{
  private final RepositoryManager repositoryManager;

  @Inject
  public ElasticSearchUtils(final RepositoryManager repositoryManager) {
    this.repositoryManager = repositoryManager;
  }

  @Nullable
  public Repository getRepository(final String repositoryName) {
    return repositoryManager.get(repositoryName);
  }
}
