/*
 * Registers a licensing feature as a singleton whose getters return fixed strings. Its ID is also
 * its injection name, so other components can ask for this exact feature by qualifying with that
 * same constant.
 */
package com.telralix.nexus.clm.internal;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.licensing.feature.AbstractFeature;

/**
 * Staging License Feature component.
 */
@Named(ClmStagingFeature.ID)
@Singleton
public class ClmStagingFeature
    extends AbstractFeature
{
  public static final String ID = "CLMStaging";

  public static final String DESCRIPTION = "CLM Staging Integration";

  public static final String NAME = "CLM Staging";

  public static final String SHORT_NAME = "CLMSTAGING";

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
