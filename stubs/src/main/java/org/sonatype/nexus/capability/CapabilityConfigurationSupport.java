/* Stand-in for the host's (Nexus) base of typed capability configurations. */
package org.sonatype.nexus.capability;

public abstract class CapabilityConfigurationSupport
{
  protected boolean parseBoolean(final String value, final boolean defaultValue) {
    return value == null || value.isBlank() ? defaultValue : Boolean.parseBoolean(value);
  }
}
