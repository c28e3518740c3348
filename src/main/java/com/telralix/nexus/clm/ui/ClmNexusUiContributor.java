/*
 * Builds the plugin's UI contribution from fixed group and artifact identifiers and gates it with
 * a condition built from the injected license conditions and feature. Both collaborators are set
 * once in the constructor and are only read in contribute.
 */
package com.telralix.nexus.clm.ui;

import com.telralix.nexus.licensing.ui.Conditions;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.licensing.feature.Feature;
import org.sonatype.nexus.plugins.ui.contribution.UiContributionBuilder;
import org.sonatype.nexus.plugins.ui.contribution.UiContributor;

/**
 * Contributes the CLM plugin UI, conditioned on the licensed CLM staging feature.
 */
@Named
@Singleton
public class ClmNexusUiContributor
    implements UiContributor
{

  private final Feature feature;

  private final Conditions licenseConditions;

  /**
   * The feature bean is picked by its qualifier name, so whatever is bound under that name decides
   * which license the UI requires.
   */
  @Inject
  public ClmNexusUiContributor(final Conditions licenseConditions,
                               final @Named("CLMStaging") Feature feature)
  {
    this.licenseConditions = licenseConditions;
    this.feature = feature;
  }

  @Override
  public UiContribution contribute(boolean debug) {
    // The debug flag is passed straight to build, and each call builds a new contribution.
    return new UiContributionBuilder(this, "com.telralix.nexus.plugins", "nexus-clm-plugin")
        .withCondition(licenseConditions.require(feature))
        .build(debug);
  }
}
