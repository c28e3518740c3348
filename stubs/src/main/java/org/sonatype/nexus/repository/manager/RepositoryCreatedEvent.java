/* Stand-in for the host's (Nexus) event posted when a repository was created. */
package org.sonatype.nexus.repository.manager;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.RepositoryEvent;

public class RepositoryCreatedEvent
    extends RepositoryEvent
{
  public RepositoryCreatedEvent(final Repository repository) {
    super(repository);
  }
}
