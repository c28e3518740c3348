package com.telralix.nexus.clm.internal;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

/**
 * A change to send to IQ Server for a repository: a repository transaction has no path, a component
 * transaction carries the path of its asset. Saved to and loaded from the queue file as JSON.
 */
public class FirewallTransaction
{
  private final FirewallTransactionType type;

  private final String path;

  /**
   * Jackson uses this when reading the queue file. Only a null type is rejected; whether the path
   * fits the type is checked by the factories alone.
   */
  @JsonCreator
  FirewallTransaction(@JsonProperty("type") final FirewallTransactionType type,
                      @JsonProperty("path") final String path)
  {
    this.type = checkNotNull(type);
    this.path = path;
  }

  /**
   * Repository transactions always carry a null path.
   */
  public static FirewallTransaction newRepositoryTransaction(final FirewallTransactionType type) {
    checkArgument(FirewallTransactionType.isForRepository(type), "Not a repository transaction: %s", type);
    return new FirewallTransaction(type, null);
  }

  public static FirewallTransaction newComponentTransaction(final String path, final FirewallTransactionType type) {
    checkArgument(FirewallTransactionType.isForComponent(type), "Not a component transaction: %s", type);
    // A component transaction must have a path.
    return new FirewallTransaction(type, checkNotNull(path));
  }

  public FirewallTransactionType getType() {
    return type;
  }

  public String getPath() {
    return path;
  }

  @Override
  public String toString() {
    // For example "EVALUATE_COMPONENT org/foo/1.0/foo-1.0.jar", or just "DISABLE_QUARANTINE" when
    // there is no path.
    return path != null ? type + " " + path : type.toString();
  }
}
