/*
 * Stand-in for the host's (Nexus) repository conditions: satisfied while the named repository exists (stand-in
 * repositories are always online). While bound, a condition re-checks on every repository event and posts
 * ConditionEvent.Satisfied / Unsatisfied when its state changes.
 */
package org.sonatype.nexus.repository.capability;

import java.util.function.Supplier;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import com.google.common.eventbus.Subscribe;
import org.sonatype.nexus.capability.Condition;
import org.sonatype.nexus.capability.ConditionEvent;
import org.sonatype.nexus.common.event.EventManager;
import org.sonatype.nexus.repository.RepositoryEvent;
import org.sonatype.nexus.repository.manager.RepositoryManager;

@Named
@Singleton
public class RepositoryConditions
{
  private final EventManager eventManager;

  private final RepositoryManager repositoryManager;

  @Inject
  public RepositoryConditions(final EventManager eventManager, final RepositoryManager repositoryManager) {
    this.eventManager = eventManager;
    this.repositoryManager = repositoryManager;
  }

  /**
   * Gives the same existence check as repositoryExists, so it ignores whether the repository is
   * online; in Nexus, repositoryIsOnline is satisfied only while the repository exists and is
   * online.
   */
  public Condition repositoryIsOnline(final Supplier<String> repositoryName) {
    return new RepositoryExists(repositoryName);
  }

  public Condition repositoryExists(final Supplier<String> repositoryName) {
    return new RepositoryExists(repositoryName);
  }

  private class RepositoryExists
      implements Condition
  {
    private final Supplier<String> repositoryName;

    private boolean satisfied;

    RepositoryExists(final Supplier<String> repositoryName) {
      this.repositoryName = repositoryName;
    }

    @Override
    public boolean isSatisfied() {
      String name = repositoryName.get();
      return name != null && repositoryManager.get(name) != null;
    }

    @Override
    public synchronized Condition bind() {
      eventManager.register(this);
      check();
      return this;
    }

    @Override
    public synchronized Condition release() {
      eventManager.unregister(this);
      return this;
    }

    @Subscribe
    public void on(final RepositoryEvent event) {
      check();
    }

    private synchronized void check() {
      if (isSatisfied() != satisfied) {
        satisfied = !satisfied;
        eventManager.post(satisfied ? new ConditionEvent.Satisfied(this) : new ConditionEvent.Unsatisfied(this));
      }
    }

    @Override
    public String toString() {
      return "repository " + repositoryName.get() + " exists";
    }
  }
}
