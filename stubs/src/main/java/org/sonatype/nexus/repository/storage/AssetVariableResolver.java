/* Stand-in for the host's (Nexus) asset variable resolver: the variables (format, path) content permissions are checked on. */
package org.sonatype.nexus.repository.storage;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.repository.security.VariableResolverAdapter;
import org.sonatype.nexus.repository.security.VariableSource;

@Named
@Singleton
public class AssetVariableResolver
    implements VariableResolverAdapter
{
  public VariableSource fromAsset(final Asset asset) {
    return new VariableSource(asset.format(), asset.name());
  }
}
