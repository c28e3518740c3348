package com.telralix.nexus.plugins.healthcheck.pro.internal.ui;

import com.telralix.clm.dto.model.component.ComponentIdentifier;

/**
 * Identifies assets as IQ components.
 */
public interface AssetIdentificationService
{
  HealthCheckAssetDetailXO identify(String repositoryName, String assetName);

  boolean isSupportedFormat(String format);

  /**
   * The component name the repository stores for the identifier, e.g. the artifactId for maven and
   * the bare package name for a scoped npm package.
   */
  default String getName(final ComponentIdentifier identifier) {
    switch (identifier.getFormat()) {
      case "maven":
        return identifier.get("artifactId");
      case "npm":
        String packageId = identifier.get("packageId");
        // "@scope/pkg" gives "pkg". Without a '/', indexOf returns -1 and the whole id is
        // returned.
        return packageId.substring(packageId.indexOf('/') + 1);
      case "nuget":
        return identifier.get("packageId");
      default:
        // Formats not listed use the "name" coordinate.
        return identifier.get("name");
    }
  }

  /**
   * The component group the repository stores for the identifier, or null when the format has none:
   * the groupId for maven, the scope without "@" for npm, the subdir for conda.
   */
  default String getGroup(final ComponentIdentifier identifier) {
    switch (identifier.getFormat()) {
      case "maven":
        return identifier.get("groupId");
      case "npm":
        String packageId = identifier.get("packageId");
        // "@scope/pkg" gives "scope"; an unscoped "pkg" gives null.
        return packageId.startsWith("@") ? packageId.substring(1, packageId.indexOf('/')) : null;
      case "conda":
        return identifier.get("subdir");
      default:
        return null;
    }
  }
}
