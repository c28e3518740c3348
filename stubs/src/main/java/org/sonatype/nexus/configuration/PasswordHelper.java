/* Stand-in for the host's (Nexus) older password helper: the same encryption as the current one. */
package org.sonatype.nexus.configuration;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.plexus.components.cipher.PlexusCipherException;

@Named
@Singleton
public class PasswordHelper
    extends org.sonatype.nexus.security.PasswordHelper
{
  public PasswordHelper() throws PlexusCipherException {
  }
}
