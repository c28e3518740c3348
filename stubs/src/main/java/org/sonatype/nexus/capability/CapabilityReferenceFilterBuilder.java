/* Stand-in for the host's (Nexus) capability filter: selects registered capabilities by type and property values. */
package org.sonatype.nexus.capability;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

public class CapabilityReferenceFilterBuilder
    implements Predicate<CapabilityReference>
{
  private CapabilityType type;

  private final Map<String, String> properties = new HashMap<>();

  public static CapabilityReferenceFilterBuilder capabilities() {
    return new CapabilityReferenceFilterBuilder();
  }

  public CapabilityReferenceFilterBuilder withType(final CapabilityType type) {
    this.type = type;
    return this;
  }

  public CapabilityReferenceFilterBuilder withProperty(final String key, final String value) {
    properties.put(key, value);
    return this;
  }

  @Override
  public boolean test(final CapabilityReference reference) {
    CapabilityContext context = reference.context();
    return (type == null || type.equals(context.type())) && properties.entrySet().stream()
        .allMatch(entry -> Objects.equals(entry.getValue(), context.properties().get(entry.getKey())));
  }
}
