/* Stand-in for the host's (Nexus) capability type: the type id, the @Named name of a capability and its descriptor. */
package org.sonatype.nexus.capability;

public record CapabilityType(String typeId)
{
  public static CapabilityType capabilityType(final String typeId) {
    return new CapabilityType(typeId);
  }

  @Override
  public String toString() {
    return typeId;
  }
}
