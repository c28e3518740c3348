/*
 * Holds the settings of the firewall audit capability: the repository it applies to and whether
 * quarantine is enabled, read from and written back to the capability's string map under the
 * repository and quarantine keys. Instances are built either from the stored map or through the
 * with methods, and compare equal by both fields.
 */
package com.telralix.nexus.clm;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Objects;

import org.sonatype.nexus.capability.CapabilityConfigurationSupport;

/**
 * configuration for Firewall Audit capability config.
 */
public class FirewallAuditCapabilityConfiguration
    extends CapabilityConfigurationSupport
{
  public static final String REPOSITORY_NAME = "repository";

  public static final String REPOSITORY_QUARANTINE = "quarantine";

  private String repositoryName;

  /**
   * Defaults to false both here and when the map lacks the quarantine key.
   */
  private boolean quarantineEnabled = false;

  public FirewallAuditCapabilityConfiguration() {
  }

  public FirewallAuditCapabilityConfiguration(final Map<String, String> properties) {
    Preconditions.checkNotNull(properties);
    this.repositoryName = properties.get(REPOSITORY_NAME);
    // Absent keys are allowed: the repository name stays null and quarantine falls back to the
    // false passed as parseBoolean's default.
    this.quarantineEnabled = parseBoolean(properties.get(REPOSITORY_QUARANTINE), false);
  }

  public String getRepositoryName() {
    return repositoryName;
  }

  public FirewallAuditCapabilityConfiguration withRepositoryName(final String repositoryName) {
    this.repositoryName = repositoryName;
    return this;
  }

  public boolean isQuarantineEnabled() {
    return quarantineEnabled;
  }

  public FirewallAuditCapabilityConfiguration withQuarantineEnabled(final boolean quarantineEnabled) {
    this.quarantineEnabled = quarantineEnabled;
    return this;
  }

  public Map<String, String> asMap() {
    Map<String, String> props = Maps.newHashMap();

    // Both keys are always written, so a null repository name is stored as a null value in the
    // HashMap rather than left out.
    props.put(REPOSITORY_NAME, repositoryName);
    props.put(REPOSITORY_QUARANTINE, Boolean.toString(quarantineEnabled));

    return props;
  }

  @Override
  public String toString() {
    // Only the repository name is shown; the quarantine flag is left out.
    return new StringBuilder(this.getClass().getSimpleName())
        .append("{")
        .append("repositoryName='").append(repositoryName).append("'}")
        .toString();
  }

  @Override
  public boolean equals(final Object obj) {
    if (!(obj instanceof FirewallAuditCapabilityConfiguration)) {
      return false;
    }

    FirewallAuditCapabilityConfiguration other = (FirewallAuditCapabilityConfiguration) obj;

    // Two configurations are equal when repository name and quarantine flag both match; hashCode
    // below hashes the same two fields, keeping the two consistent.
    if (Objects.equals(repositoryName, other.getRepositoryName())
        && Objects.equals(quarantineEnabled, other.isQuarantineEnabled())) {
      return true;
    }

    return false;
  }

  @Override
  public int hashCode() {
    return Objects.hash(repositoryName, quarantineEnabled);
  }
}
