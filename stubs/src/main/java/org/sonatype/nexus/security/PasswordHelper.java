/* Stand-in for the host's (Nexus) password helper: reversible encryption of stored passwords with
 * plexus-cipher under the host's key (setting nexus.passwordKey); synchronized, as the cipher is not thread-safe. */
package org.sonatype.nexus.security;

import javax.annotation.Nullable;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.plexus.components.cipher.DefaultPlexusCipher;
import org.sonatype.plexus.components.cipher.PlexusCipherException;

@Named
@Singleton
public class PasswordHelper
{
  private final String key = System.getProperty("nexus.passwordKey", "host-example-key");

  private final DefaultPlexusCipher cipher;

  public PasswordHelper() throws PlexusCipherException {
    cipher = new DefaultPlexusCipher();
  }

  @Nullable
  public synchronized String encrypt(@Nullable final String password) throws PlexusCipherException {
    return password == null ? null : cipher.encryptAndDecorate(password, key);
  }

  /**
   * Fails for a value that is not encrypted with this key.
   */
  @Nullable
  public synchronized String decrypt(@Nullable final String encoded) throws PlexusCipherException {
    return encoded == null ? null : cipher.decryptDecorated(encoded, key);
  }
}
