/* Stand-in for the licensing library's license key. None is ever made: ProductLicenseManager always refuses. */
package org.sonatype.licensing.product;

import org.sonatype.licensing.feature.Feature;

public interface ProductLicenseKey
{
  FeatureSet getFeatureSet();

  boolean isEvaluation();

  boolean isFreeLicense();

  interface FeatureSet
  {
    boolean hasFeature(Feature feature);
  }
}
