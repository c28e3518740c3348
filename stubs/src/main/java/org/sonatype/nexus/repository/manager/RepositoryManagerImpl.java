/*
 * Stand-in for the host's (Nexus) repository manager implementation: repositories in memory sharing one
 * component database; each gets attributes, storage and view facets (the view runs every ContributedHandler),
 * plus a proxy or group facet. Creating and deleting post RepositoryCreatedEvent / RepositoryDeletedEvent.
 */
package org.sonatype.nexus.repository.manager;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.Function;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.common.event.EventManager;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.attributes.AttributesFacet;
import org.sonatype.nexus.repository.group.GroupFacet;
import org.sonatype.nexus.repository.proxy.ProxyFacet;
import org.sonatype.nexus.repository.storage.ComponentDatabase;
import org.sonatype.nexus.repository.storage.StorageFacet;
import org.sonatype.nexus.repository.view.ViewFacet;
import org.sonatype.nexus.repository.view.handlers.ContributedHandler;

import static com.google.common.base.Preconditions.checkArgument;

@Named
@Singleton
public class RepositoryManagerImpl
    implements RepositoryManager
{
  private final EventManager eventManager;

  private final List<ContributedHandler> handlers;

  private final ComponentDatabase db = new ComponentDatabase();

  private final Map<String, Repository> repositories = new ConcurrentSkipListMap<>();

  @Inject
  public RepositoryManagerImpl(final EventManager eventManager, final List<ContributedHandler> handlers) {
    this.eventManager = eventManager;
    this.handlers = handlers;
  }

  @Nullable
  @Override
  public Repository get(final String name) {
    return repositories.get(name);
  }

  @Override
  public Iterable<Repository> browse() {
    return List.copyOf(repositories.values());
  }

  @Override
  public Repository createHosted(final String name, final String format) {
    return create(name, format, "hosted", null);
  }

  @Override
  public Repository createProxy(final String name, final String format, final Path remote) {
    return create(name, format, "proxy", repository -> new ProxyFacet(remote));
  }

  @Override
  public Repository createGroup(final String name, final String format, final List<String> memberNames) {
    return create(name, format, "group", repository -> new GroupFacet(repository, this, memberNames));
  }

  @Override
  public void delete(final String name) {
    Repository repository = repositories.remove(name);
    if (repository != null) {
      db.drop(name);
      eventManager.post(new RepositoryDeletedEvent(repository));
    }
  }

  private Repository create(
      final String name,
      final String format,
      final String type,
      @Nullable final Function<Repository, Object> typeFacet)
  {
    checkArgument(!repositories.containsKey(name), "Repository %s already exists", name);
    Repository repository = new Repository(name, format, type);
    repository.attach(new AttributesFacet(repository, eventManager));
    repository.attach(new StorageFacet(db, eventManager));
    repository.attach(new ViewFacet(repository, handlers));
    if (typeFacet != null) {
      repository.attach(typeFacet.apply(repository));
    }
    repositories.put(name, repository);
    eventManager.post(new RepositoryCreatedEvent(repository));
    return repository;
  }
}
