/* Stand-in for the licensing library's license manager: no license is installed, so every license call is refused
   with a LicensingException. */
package org.sonatype.licensing.product;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.licensing.LicensingException;

@Named
@Singleton
public class ProductLicenseManager
{
  /**
   * Always throws here, unlike the library, which returns an installed key.
   */
  public ProductLicenseKey getLicenseDetails() throws LicensingException {
    throw new LicensingException("No license is installed");
  }
}
