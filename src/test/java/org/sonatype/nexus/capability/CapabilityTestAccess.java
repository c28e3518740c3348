package org.sonatype.nexus.capability;

/**
 * Tests only: sets what the registry would set if the capability's activation condition (a valid license) held,
 * so the capability's own lifecycle methods can be called from behind that check.
 */
public final class CapabilityTestAccess
{
  private CapabilityTestAccess() {
  }

  /**
   * Writes the field only; no condition is checked and no lifecycle method runs.
   */
  public static void setActive(final CapabilityReference reference, final boolean active) {
    reference.context().active = active;
  }

  /**
   * Replaces the config as given, without any check.
   */
  public static void setConfig(final CapabilityReference reference, final Object config) {
    reference.capability.config = config;
  }
}
