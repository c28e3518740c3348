/* Stand-in for the licensing library's fingerprinter: a SHA-256 of the key's text (never reached: there is no key). */
package org.sonatype.licensing.product.util;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.licensing.product.ProductLicenseKey;

import com.google.common.hash.Hashing;

import static java.nio.charset.StandardCharsets.UTF_8;

@Named
@Singleton
public class LicenseFingerprinter
{
  public String calculate(final ProductLicenseKey key) {
    return Hashing.sha256().hashString(key.toString(), UTF_8).toString();
  }
}
