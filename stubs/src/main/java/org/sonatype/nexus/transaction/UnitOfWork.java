/*
 * Stand-in for the host's (Nexus) unit of work: binds the running operation's transaction to the current thread.
 */
package org.sonatype.nexus.transaction;

import static com.google.common.base.Preconditions.checkState;

public final class UnitOfWork
{
  private static final ThreadLocal<Transaction> CURRENT = new ThreadLocal<>();

  private UnitOfWork() {
  }

  static void begin(final Transaction tx) {
    CURRENT.set(tx);
  }

  @SuppressWarnings("unchecked")
  public static <T extends Transaction> T currentTx() {
    Transaction tx = CURRENT.get();
    checkState(tx != null, "No unit of work on this thread");
    return (T) tx;
  }

  static void end() {
    CURRENT.remove();
  }

  static boolean isActive() {
    return CURRENT.get() != null;
  }
}
