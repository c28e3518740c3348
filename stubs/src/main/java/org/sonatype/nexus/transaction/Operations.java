/*
 * Stand-in for the host's (Nexus) transactional operation builder: runs a block in a unit of work whose
 * transaction comes from the given supplier, commits on success (after the unit of work ends, so handlers of
 * the events the commit posts start their own) and rolls back on failure. Inside an active unit of work the
 * block joins its transaction.
 */
package org.sonatype.nexus.transaction;

import java.util.function.Supplier;

public final class Operations<E extends Exception>
{
  @FunctionalInterface
  public interface Operation<T, E extends Exception>
  {
    T call() throws E;
  }

  @FunctionalInterface
  public interface Block<E extends Exception>
  {
    void run() throws E;
  }

  private final Supplier<? extends Transaction> db;

  Operations(final Supplier<? extends Transaction> db) {
    this.db = db;
  }

  public Operations<E> withDb(final Supplier<? extends Transaction> db) {
    return new Operations<>(db);
  }

  public <X extends Exception> Operations<X> throwing(final Class<X> type) {
    return new Operations<>(db);
  }

  public void run(final Block<E> block) throws E {
    call(() -> {
      block.run();
      return null;
    });
  }

  public <T> T call(final Operation<T, E> operation) throws E {
    if (UnitOfWork.isActive()) {
      return operation.call();
    }
    Transaction tx = db.get();
    tx.begin();
    UnitOfWork.begin(tx);
    boolean committed = false;
    try {
      T result = operation.call();
      UnitOfWork.end();
      tx.commit();
      committed = true;
      return result;
    }
    finally {
      UnitOfWork.end();
      if (!committed) {
        tx.rollback();
      }
      tx.close();
    }
  }
}
