/*
 * Holds attribute key names for firewall settings: a child attribute key plus keys for the
 * repository audit flag and for audit and quarantine timestamps.
 */
package com.telralix.nexus.clm;

/**
 * Firewall configuration attributes.
 */
public class FirewallConfigurationAttributes {
  public static final String FIREWALL_CHILD_ATTRIBUTE_KEY = "firewall";

  public static final String REPOSITORY_AUDIT_ENABLED_KEY = "auditEnabled";

  public static final String REPOSITORY_AUDIT_TIMESTAMP_KEY = "auditTimestamp";

  public static final String REPOSITORY_QUARANTINE_ENABLED_TIMESTAMP_KEY = "quarantineEnabledTimestamp";

  public static final String REPOSITORY_QUARANTINE_LASTUPDATE_TIMESTAMP_KEY = "quarantineLastUpdateTimestamp";

  /**
   * The private constructor stops this constant holder from being instantiated outside the class.
   */
  private FirewallConfigurationAttributes(){
    // no instances
  }
}
