/* Stand-in for the host's (Nexus) repository event: the base of events about one repository. */
package org.sonatype.nexus.repository;

public class RepositoryEvent
{
  private final Repository repository;

  public RepositoryEvent(final Repository repository) {
    this.repository = repository;
  }

  public Repository getRepository() {
    return repository;
  }
}
