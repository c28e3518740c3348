/* Stand-in for the host's (Nexus) content permission checker. The host example runs without security, so every
   action on content is permitted. */
package org.sonatype.nexus.repository.security;

import javax.inject.Named;
import javax.inject.Singleton;

@Named
@Singleton
public class ContentPermissionChecker
{
  public boolean isPermitted(
      final String repositoryName,
      final String format,
      final String action,
      final VariableSource variableSource)
  {
    // Always true in this stub; Nexus checks the current user's permissions.
    return true;
  }
}
