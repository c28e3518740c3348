/* Stand-in for the licensing library's licence manager: no licence is installed, so every licence call is refused
   with a LicensingException. */
package org.sonatype.licensing.product;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.licensing.LicensingException;

@Named
@Singleton
public class ProductLicenseManager
{
  public ProductLicenseKey getLicenseDetails() throws LicensingException {
    throw new LicensingException("No licence is installed");
  }
}
