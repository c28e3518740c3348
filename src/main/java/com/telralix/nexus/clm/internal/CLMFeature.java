/*
 * Declares the IQ Server integration license feature as a named singleton. Each getter returns one
 * of the constants, so the id, name and short name are all "CLM".
 */
package com.telralix.nexus.clm.internal;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.licensing.feature.AbstractFeature;

/**
 * IQ Server (CLM) License Feature component.
 */
@Named(CLMFeature.ID)
@Singleton
public class CLMFeature
    extends AbstractFeature
{
  public static final String ID = "CLM";

  public static final String DESCRIPTION = "IQ Server Integration";

  public static final String NAME = "CLM";

  public static final String SHORT_NAME = "CLM";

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
