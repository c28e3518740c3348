package com.telralix.nexus.clm.internal;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.RepositoryEvent;

/**
 * Event published every time firewall is enabled on a repository.
 *
 */
public class RepositoryFirewallActivationEvent
    extends RepositoryEvent
{
  /**
   * Adds nothing to RepositoryEvent; listeners obtain the repository from the base class.
   */
  public RepositoryFirewallActivationEvent(final Repository repository) {
    super(repository);
  }
}
