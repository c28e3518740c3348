/*
 * Defines a licensing feature, registered for injection and identified by fixed string constants
 * that its getters return unchanged.
 */
package com.telralix.nexus.clm.license;

import javax.inject.Named;

import org.sonatype.licensing.feature.AbstractFeature;

/**
 * Naming the component with ID keeps its injection name equal to what getId returns.
 */
@Named(ClmStagingFeature.ID)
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
