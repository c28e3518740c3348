/*
 * Makes the plugin's UI contribution depend on a license. The feature is injected under the
 * staging feature's ID and passed to the licensing conditions. The condition they return is
 * attached to the builder when the contribution is customized.
 */
package com.telralix.nexus.clm.internal;

import com.google.common.base.Preconditions;
import com.telralix.nexus.clm.ClmPlugin;
import com.telralix.nexus.licensing.ui.Conditions;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.licensing.feature.Feature;
import org.sonatype.nexus.plugins.ui.contribution.UiContributionBuilder;
import org.sonatype.nexus.plugins.ui.contribution.UiContributorSupport;

@Named
@Singleton
public class UiContributorImpl
    extends UiContributorSupport
{
  private final Feature feature;

  private final Conditions licenseConditions;

  @Inject
  public UiContributorImpl(final ClmPlugin owner,
                           final Conditions licenseConditions,
                           final @Named(ClmStagingFeature.ID) Feature feature)
  {
    super(owner);
    // The null checks run at construction, so a missing dependency fails during injection rather
    // than later in customize().
    this.licenseConditions = Preconditions.checkNotNull(licenseConditions);
    this.feature = Preconditions.checkNotNull(feature);
  }

  @Override
  protected void customize(final UiContributionBuilder builder) {
    builder
        .withCondition(licenseConditions.require(feature));
  }
}
