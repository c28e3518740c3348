package com.telralix.nexus.clm.internal.migration;

import java.util.Map;

import javax.annotation.Nullable;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Representation of Firewall repository attributes.
 */
public class FirewallRepositoryAttributes
{
  private boolean auditEnabled;

  private String auditTimestamp;

  private String quarantineEnabledTimestamp;

  private String quarantineLastUpdateTimestamp;

  private String repositoryManagerId;

  private String repositoryId;

  /**
   * When the audit key is absent, every field keeps its default: auditEnabled is false and all
   * strings are null. The manager and repository ids are required only when the audit key is
   * present. Their absence then fails with NullPointerException, even if the flag is false.
   */
  public FirewallRepositoryAttributes(final Map<String, Object> attributes) {
    if (attributes.containsKey(FirewallMigrationHelperImpl.AUDIT_ENABLED)) {
        // The flag must be a Boolean. A null value or a value of another type throws here.
        this.auditEnabled = (boolean) attributes.get(FirewallMigrationHelperImpl.AUDIT_ENABLED);
        this.auditTimestamp = toNullableString(attributes.get(FirewallMigrationHelperImpl.AUDIT_TIMESTAMP));
        this.quarantineEnabledTimestamp = toNullableString(attributes.get(FirewallMigrationHelperImpl.QUARANTINE_ENABLED_TIMESTAMP));
        this.quarantineLastUpdateTimestamp = toNullableString(attributes.get(FirewallMigrationHelperImpl.QUARANTINE_LASTUPDATE_TIMESTAMP));
        this.repositoryManagerId = checkNotNull((String) attributes.get(FirewallMigrationHelperImpl.NX2_INSTANCE_ID), "Missing repository manager id!");
        this.repositoryId = checkNotNull((String) attributes.get(FirewallMigrationHelperImpl.NX2_REPOSITORY_ID), "Missing repository id!");
    }
  }

  /**
   * Produce a stringified representation of dates from the repository attributes Map.
   *
   * @param obj The date to be stringified.
   * @return The stringified representation of the date.
   */
  @Nullable
  private static String toNullableString(final Object obj) {
    // The timestamps may arrive as any type. They are kept as their toString form, so for example
    // a Long 1500 becomes "1500".
    return obj != null ? obj.toString() : null;
  }

  /**
   * @return True if auditing should be enabled.
   */
  public boolean isAuditEnabled() {
    return auditEnabled;
  }

  /**
   * @return The audit timestamp of the repository.
   */
  @Nullable
  public String getAuditTimestamp() {
    return auditTimestamp;
  }

  /**
   * Get the time when quarantining was first enabled on this repository. If this value is null, quarantining has never
   * been enabled on this repository.
   *
   * @return The time when quarantining was first enabled on this repository.
   */
  @Nullable
  public String getQuarantineEnabledTimestamp() {
    return quarantineEnabledTimestamp;
  }

  /**
   * Get the time when the quarantine status for this repository was most recently checked.
   *
   * @return The time when the quarantine status for this repository was most recently checked.
   */
  @Nullable
  public String getQuarantineLastUpdateTimestamp() {
    return quarantineLastUpdateTimestamp;
  }

  /**
   * Identifier for the Nexus 2 repository manager from which data is migrating.
   *
   * @return The repository manager ID of the repository being migrated.
   */
  @Nullable
  public String getRepositoryManagerId() {
    return repositoryManagerId;
  }

  /**
   * Id of the Nexus 2 repository this repository is being migrated from.
   *
   * @return The ID of the repository being migrated.
   */
  @Nullable
  public String getRepositoryId() {
    return repositoryId;
  }
}
