/*
 * Answers license questions by reading the current product license on every call, with no caching,
 * so a changed license takes effect at once. A failed read is logged and treated as no license. A
 * missing key means not CLM and no license id. A paid Pro license, one that is neither evaluation
 * nor free, selects the Pro insight URL and enables detailed reports and search alert data.
 */
package com.telralix.nexus.plugins.healthcheck.service.impl;

import com.google.common.base.Preconditions;
import com.telralix.nexus.clm.internal.CLMFeature;
import com.telralix.nexus.plugins.healthcheck.service.LicenseService;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.licensing.LicensingException;
import org.sonatype.licensing.product.ProductLicenseKey;
import org.sonatype.licensing.product.ProductLicenseManager;
import org.sonatype.licensing.product.util.LicenseFingerprinter;
import org.sonatype.sisu.goodies.common.ComponentSupport;

/**
 * Methods for evaluating {@link ProductLicenseKey}s.
 *
 */
@Singleton
@Named
public class LicenseServiceImpl
    extends ComponentSupport implements LicenseService
{
  static final String INSIGHT_OSS_URL = "https://rhc.telralix.com/";

  static final String INSIGHT_PRO_URL = "https://rhc-pro.telralix.com/";

  private final ProductLicenseManager productLicenseManager;

  private final LicenseFingerprinter licenseFingerprinter;

  @Inject
  public LicenseServiceImpl(final ProductLicenseManager productLicenseManager,
                            final LicenseFingerprinter licenseFingerprinter)
  {
    this.productLicenseManager = Preconditions.checkNotNull(productLicenseManager);
    this.licenseFingerprinter = Preconditions.checkNotNull(licenseFingerprinter);
  }

  /**
   * For example, an evaluation key is not paid, so the open source URL is returned.
   */
  public String getDefaultInsightUrl() {
    if (isPaidProLicense(getLicenseKey())) {
      return INSIGHT_PRO_URL;
    }
    return INSIGHT_OSS_URL;
  }

  public String getLicenseId() {
    final ProductLicenseKey licenseKey = getLicenseKey();

    // The license id is a fingerprint computed from the key, and it is null when no key could be
    // read.
    return licenseKey != null ? licenseFingerprinter.calculate(licenseKey) : null;
  }

  @Override
  public boolean isCLM() {
    final ProductLicenseKey licenseKey = getLicenseKey();

    // CLM is detected by checking whether the key's feature set contains the CLM feature.
    return licenseKey != null && licenseKey.getFeatureSet().hasFeature(new CLMFeature());
  }

  @Override
  public boolean isDetailedReportSupported() {
    return isPaidProLicense(getLicenseKey());
  }

  public boolean isSearchAlertDataSupported() {
    return isPaidProLicense(getLicenseKey());
  }

  // === Internal ===

  private ProductLicenseKey getLicenseKey() {
    // A LicensingException becomes null here, so every caller has to handle a missing key.
    try {
      return productLicenseManager.getLicenseDetails();
    } catch (LicensingException e) {
      log.debug("Failed to determine license key", e);
      return null;
    }
  }

  private boolean isPaidProLicense(final ProductLicenseKey licenseKey) {
    // A missing key never counts as paid.
    return licenseKey != null && !licenseKey.isEvaluation() && !licenseKey.isFreeLicense();
  }
}
