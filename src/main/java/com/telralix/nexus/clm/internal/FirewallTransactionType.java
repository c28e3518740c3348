package com.telralix.nexus.clm.internal;

/**
 * Transaction type.
 */
public enum FirewallTransactionType
{
  ENABLE_REPOSITORY,
  DISABLE_REPOSITORY,
  ENABLE_QUARANTINE,
  DISABLE_QUARANTINE,
  UPDATE_UNQUARANTINED_COMPONENTS,
  EVALUATE_COMPONENT,
  REMOVE_COMPONENT;

  /**
   * Determine whether the specified transaction type concerns a single component.
   */
  public static boolean isForComponent(final FirewallTransactionType transactionType) {
    // Component transactions carry a path; the queue runs those for different paths in parallel.
    return REMOVE_COMPONENT.equals(transactionType) || EVALUATE_COMPONENT.equals(transactionType);
  }

  /**
   * Determine whether the specified transaction type concerns the whole repository.
   */
  public static boolean isForRepository(final FirewallTransactionType transactionType) {
    // Repository transactions have no path and act as barriers in the queue.
    return DISABLE_QUARANTINE.equals(transactionType) ||
        ENABLE_QUARANTINE.equals(transactionType) ||
        UPDATE_UNQUARANTINED_COMPONENTS.equals(transactionType) ||
        ENABLE_REPOSITORY.equals(transactionType) ||
        DISABLE_REPOSITORY.equals(transactionType);
  }
}
