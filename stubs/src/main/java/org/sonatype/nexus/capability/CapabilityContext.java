/* Stand-in for the host's (Nexus) capability context: the registry's record of one capability (id, type, enabled,
   active, notes, properties, state text and last failure). */
package org.sonatype.nexus.capability;

import java.util.Map;

public class CapabilityContext
{
  private final String id;

  private final CapabilityType type;

  volatile boolean enabled;

  volatile boolean active;

  volatile String notes;

  volatile Map<String, String> properties;

  volatile String stateDescription;

  volatile Exception failure;

  CapabilityContext(final String id, final CapabilityType type) {
    this.id = id;
    this.type = type;
  }

  public String id() {
    return id;
  }

  public CapabilityType type() {
    return type;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public boolean isActive() {
    return active;
  }

  public String notes() {
    return notes;
  }

  public Map<String, String> properties() {
    return properties;
  }

  public String stateDescription() {
    return stateDescription;
  }

  public Exception failure() {
    return failure;
  }
}
