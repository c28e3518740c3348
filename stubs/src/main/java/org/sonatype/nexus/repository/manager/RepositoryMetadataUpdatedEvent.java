/* Stand-in for the host's (Nexus) event posted when a repository's attributes were modified. */
package org.sonatype.nexus.repository.manager;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.RepositoryEvent;

public class RepositoryMetadataUpdatedEvent
    extends RepositoryEvent
{
  public RepositoryMetadataUpdatedEvent(final Repository repository) {
    super(repository);
  }
}
