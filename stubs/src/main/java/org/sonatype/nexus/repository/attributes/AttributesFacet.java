/* Stand-in for the host's (Nexus) attributes facet: the repository's own attributes; each modification is stored
   at once and posts a RepositoryMetadataUpdatedEvent. */
package org.sonatype.nexus.repository.attributes;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.common.event.EventManager;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryMetadataUpdatedEvent;

import static org.sonatype.nexus.repository.storage.ComponentDatabase.deepCopy;

public class AttributesFacet
{
  private final Repository repository;

  private final EventManager eventManager;

  private Map<String, Object> attributes = new HashMap<>();

  public AttributesFacet(final Repository repository, final EventManager eventManager) {
    this.repository = repository;
    this.eventManager = eventManager;
  }

  /**
   * A copy: changes to it are not stored.
   */
  public synchronized NestedAttributesMap getAttributes() {
    return new NestedAttributesMap("attributes", deepCopy(attributes));
  }

  public void modifyAttributes(final Consumer<NestedAttributesMap> modifier) {
    synchronized (this) {
      Map<String, Object> modified = deepCopy(attributes);
      modifier.accept(new NestedAttributesMap("attributes", modified));
      attributes = modified;
    }
    eventManager.post(new RepositoryMetadataUpdatedEvent(repository));
  }
}
