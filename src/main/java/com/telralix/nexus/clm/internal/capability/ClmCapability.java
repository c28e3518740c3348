/*
 * Capability for the IQ server settings: it turns the stored string properties into a
 * ClmConfiguration and keeps the injected connector it is built with.
 */
package com.telralix.nexus.clm.internal.capability;

import com.telralix.nexus.clm.ClmConfiguration;
import com.telralix.nexus.clm.ClmConnector;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.nexus.capability.CapabilitySupport;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * CLM {@link Capability}.
 */
@Named(ClmCapabilityDescriptor.TYPE_ID)
public class ClmCapability
    extends CapabilitySupport<ClmConfiguration>
{
  private final ClmConnector clmConnector;

  @Inject
  public ClmCapability(final ClmConnector clmConnector) {
    // Fails at construction with a NullPointerException if injection supplies no connector.
    this.clmConnector = checkNotNull(clmConnector);
  }

  @Override
  protected ClmConfiguration createConfig(final Map<String, String> properties) {
    return new ClmConfiguration(properties);
  }
}
