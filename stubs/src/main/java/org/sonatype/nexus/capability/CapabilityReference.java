/* Stand-in for the host's (Nexus) capability reference: one registered capability with its context, plus the
   rendered texts the host lists (status, description). */
package org.sonatype.nexus.capability;

public class CapabilityReference
{
  private final CapabilityContext context;

  final CapabilityDescriptorSupport<?> descriptor;

  final CapabilitySupport<Object> capability;

  Condition activation;

  Condition validity;

  CapabilityReference(final CapabilityContext context, final CapabilityDescriptorSupport<?> descriptor,
                      final CapabilitySupport<Object> capability)
  {
    this.context = context;
    this.descriptor = descriptor;
    this.capability = capability;
  }

  public CapabilityContext context() {
    return context;
  }

  public <T> T capabilityAs(final Class<T> type) {
    return type.cast(capability);
  }

  public String status() {
    try {
      return capability.renderStatus();
    }
    catch (Exception e) {
      return capability.renderFailure(e);
    }
  }

  public String description() {
    try {
      return capability.renderDescription();
    }
    catch (Exception e) {
      return capability.renderFailure(e);
    }
  }
}
