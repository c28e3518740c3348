package com.telralix.nexus.clm.ui;

import com.telralix.nexus.clm.license.ClmStagingFeature;
import com.telralix.nexus.licensing.ui.Conditions;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.licensing.feature.Feature;
import org.sonatype.nexus.plugins.ui.contribution.UiContributionBuilder;
import org.sonatype.nexus.plugins.ui.contribution.UiContributor;

@Named
@Singleton
public class ClmNexusUiContributor
  implements UiContributor
{
  private final Feature feature;

  private final Conditions licenseConditions;

  /**
   * The qualifier selects the feature bean named ClmStagingFeature.ID, which is the CLM staging
   * feature.
   */
  @Inject
  public ClmNexusUiContributor(final Conditions licenseConditions, @Named(ClmStagingFeature.ID) final Feature feature)
  {
    this.licenseConditions = licenseConditions;
    this.feature = feature;
  }

  public UiContribution contribute(final boolean debug) {
    // The contribution is gated on the license holding the CLM staging feature. The group and
    // artifact ids identify the plugin's UI resources, and the debug flag is passed on to the
    // builder.
    return new UiContributionBuilder(this, "com.telralix.nexus.plugins", "nexus-clm-plugin")
        .withCondition(licenseConditions.require(feature))
        .build(debug);
  }
}
