/* Stand-in for the host's (Nexus) transaction contract, which the storage transaction implements. */
package org.sonatype.nexus.transaction;

public interface Transaction
    extends AutoCloseable
{
  void begin();

  void commit();

  void rollback();

  @Override
  void close();
}
