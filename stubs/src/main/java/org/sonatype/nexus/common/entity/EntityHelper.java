/* Stand-in for the host's (Nexus) entity helper: the id of a stored entity. */
package org.sonatype.nexus.common.entity;

import static com.google.common.base.Preconditions.checkState;

public final class EntityHelper
{
  private EntityHelper() {
  }

  /**
   * Fails for an entity that was never stored.
   */
  public static EntityId id(final AbstractEntity entity) {
    EntityId id = entity.getEntityId();
    checkState(id != null, "Entity is not stored: %s", entity);
    return id;
  }
}
