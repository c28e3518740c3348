/* Stand-in for the host's (Nexus) variable resolver adapter manager: every format uses the asset variable resolver. */
package org.sonatype.nexus.repository.security;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.repository.storage.AssetVariableResolver;

@Named
@Singleton
public class VariableResolverAdapterManager
{
  private final AssetVariableResolver assetVariableResolver;

  @Inject
  public VariableResolverAdapterManager(final AssetVariableResolver assetVariableResolver) {
    this.assetVariableResolver = assetVariableResolver;
  }

  public VariableResolverAdapter get(final String format) {
    return assetVariableResolver;
  }
}
