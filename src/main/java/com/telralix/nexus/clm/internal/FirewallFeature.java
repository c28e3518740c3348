/*
 * Declares the firewall audit and quarantine license feature as a named singleton. The getters
 * return the constants, and the short name differs from the id only in case.
 */
package com.telralix.nexus.clm.internal;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.licensing.feature.AbstractFeature;

/**
 * Firewall License Feature component.
 */
@Named(FirewallFeature.ID)
@Singleton
public class FirewallFeature
    extends AbstractFeature
{
  public static final String ID = "Firewall";

  public static final String DESCRIPTION = "Firewall Audit and Quarantine";

  public static final String NAME = "Firewall";

  public static final String SHORT_NAME = "FIREWALL";

  @Override
  public String getId() {
    return ID;
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public String getDescription() {
    return DESCRIPTION;
  }

  @Override
  public String getShortName() {
    return SHORT_NAME;
  }
}
