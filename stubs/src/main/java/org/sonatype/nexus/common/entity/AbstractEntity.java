/* Stand-in for the host's (Nexus) stored entity base: holds the id the storage gives the entity. */
package org.sonatype.nexus.common.entity;

public abstract class AbstractEntity
{
  private EntityId entityId;

  EntityId getEntityId() {
    return entityId;
  }

  /**
   * Called by the storage when it stores the entity.
   */
  public void setEntityId(final EntityId entityId) {
    this.entityId = entityId;
  }
}
