/*
 * Stand-in for the host's (Nexus) unit of work: binds a transaction supplier to the current thread; the
 * transaction is opened (and begun) on the first currentTx() call.
 */
package org.sonatype.nexus.transaction;

import java.util.function.Supplier;

import static com.google.common.base.Preconditions.checkState;

public final class UnitOfWork
{
  private static final ThreadLocal<UnitOfWork> CURRENT = new ThreadLocal<>();

  private final Supplier<? extends Transaction> db;

  private Transaction tx;

  private UnitOfWork(final Supplier<? extends Transaction> db) {
    this.db = db;
  }

  public static void begin(final Supplier<? extends Transaction> db) {
    checkState(CURRENT.get() == null, "Unit of work already begun on this thread");
    CURRENT.set(new UnitOfWork(db));
  }

  @SuppressWarnings("unchecked")
  public static <T extends Transaction> T currentTx() {
    UnitOfWork work = CURRENT.get();
    checkState(work != null, "No unit of work on this thread");
    if (work.tx == null) {
      work.tx = work.db.get();
      work.tx.begin();
    }
    return (T) work.tx;
  }

  public static void end() {
    CURRENT.remove();
  }

  static boolean isActive() {
    return CURRENT.get() != null;
  }
}
