/* Stand-in for the host's (Nexus) storage facet of a repository: supplies transactions on the component database. */
package org.sonatype.nexus.repository.storage;

import java.util.function.Supplier;

import org.sonatype.nexus.common.event.EventManager;

public class StorageFacet
{
  private final ComponentDatabase db;

  private final EventManager eventManager;

  public StorageFacet(final ComponentDatabase db, final EventManager eventManager) {
    this.db = db;
    this.eventManager = eventManager;
  }

  public Supplier<StorageTx> txSupplier() {
    return () -> new StorageTx(db, eventManager);
  }
}
