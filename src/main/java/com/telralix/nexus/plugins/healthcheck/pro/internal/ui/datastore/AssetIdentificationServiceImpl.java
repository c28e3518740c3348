/*
 * Turns a repository name and asset path into the asset's SHA1 and a format-specific component
 * identifier for the datastore health check. `identify` finds the repository, searches the group's
 * members (or the repository alone) for the path, and requires read permission on the requested
 * repository. It then requires a component and fills the result with the blob's SHA1 and an
 * identifier. That identifier comes from a per-format extractor looked up in a map keyed by
 * normalized format. The map is filled once in the constructor and only read afterwards, so
 * `isSupportedFormat` and `getComponentIdentifier` always agree on which formats are handled.
 */
package com.telralix.nexus.plugins.healthcheck.pro.internal.ui.datastore;

import com.telralix.clm.dto.model.component.ComponentIdentifier;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.plugins.healthcheck.pro.internal.ui.AssetIdentificationService;
import com.telralix.nexus.plugins.healthcheck.pro.internal.ui.HealthCheckAssetDetailXO;
import com.telralix.nexus.repository.conda.util.CondaPathUtils;
import com.telralix.nexus.repository.nuget.NugetPackageCoords;
import com.telralix.nexus.repository.nuget.NugetPackagePathParser;
import com.telralix.nexus.repository.pypi.PyPiInfoUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiFunction;

import org.apache.shiro.authz.AuthorizationException;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.AssetBlob;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.security.AssetVariableResolver;
import org.sonatype.nexus.repository.content.utils.FormatAttributesUtils;
import org.sonatype.nexus.repository.group.GroupFacet;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.maven.MavenPath;
import org.sonatype.nexus.repository.maven.MavenPathParser;
import org.sonatype.nexus.repository.security.ContentPermissionChecker;
import org.sonatype.nexus.repository.security.VariableResolverAdapterManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

/**
 * Implementation of the {@link AssetIdentificationService} interface for the Datastore HealthCheck
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, pro = true) // datastore HealthCheck is gated by Edition
public class AssetIdentificationServiceImpl
    implements AssetIdentificationService
{
  private final RepositoryManager repositoryManager;

  private final MavenPathParser mavenPathParser;

  private final NugetPackagePathParser nugetPathParser;

  private final ContentPermissionChecker contentPermissionChecker;

  private final VariableResolverAdapterManager variableResolverAdapterManager;

  /**
   * Normalized format name to the extractor that builds a ComponentIdentifier from an asset and
   * its component; a format missing here is both reported unsupported and rejected by
   * getComponentIdentifier.
   */
  private final Map<String, BiFunction<FluentAsset, org.sonatype.nexus.repository.content.Component, ComponentIdentifier>> getterByFormat = new HashMap<>();

  @Autowired
  public AssetIdentificationServiceImpl(
      final RepositoryManager repositoryManager,
      final MavenPathParser mavenPathParser,
      final NugetPackagePathParser nugetPathParser,
      final ContentPermissionChecker contentPermissionChecker,
      final VariableResolverAdapterManager variableResolverAdapterManager)
  {
    this.repositoryManager = checkNotNull(repositoryManager);
    this.mavenPathParser = checkNotNull(mavenPathParser);
    this.nugetPathParser = checkNotNull(nugetPathParser);
    this.contentPermissionChecker = checkNotNull(contentPermissionChecker);
    this.variableResolverAdapterManager = checkNotNull(variableResolverAdapterManager);

    // Filling the map in the constructor means it is complete before any call to identify or
    // isSupportedFormat; it is never written after this point.
    initializeGetterByFormatMap();
  }

  private void initializeGetterByFormatMap() {
    getterByFormat.put("maven", this::getMavenComponentIdentifier);
    getterByFormat.put("nuget", this::getNugetComponentIdentifier);
    getterByFormat.put("pypi", this::getPypiComponentIdentifier);
    getterByFormat.put("npm", this::getNpmComponentIdentifier);
    getterByFormat.put("conda", this::getCondaComponentIdentifier);
    getterByFormat.put("cargo", this::getCargoComponentIdentifier);
    getterByFormat.put("composer", this::getComposerComponentIdentifier);
    getterByFormat.put("rubygems", this::getRubyGemsComponentIdentifier);
    getterByFormat.put("huggingface", this::getHuggingFaceComponentIdentifier);
  }

  @Override
  public HealthCheckAssetDetailXO identify(final String repositoryName, final String assetName) {
    Repository repository = repositoryManager.get(repositoryName);

    // RepositoryManager returns null for an unknown name, which is turned into an
    // IllegalArgumentException here.
    checkArgument(repository != null, "Repository %s not found", repositoryName);

    // Members are searched in the order allMembers returns them and the first member holding the
    // path wins, so an asset present in two members resolves to the earlier one.
    FluentAsset asset = allMembers(repository).stream()
        .map(r -> r.facet(ContentFacet.class).assets().path(assetName).<FluentAsset>find().orElse(null))
        .filter(Objects::nonNull)
        .findFirst()
        .orElse(null);

    checkArgument(asset != null, "Asset %s not found in repository %s", assetName, repositoryName);

    // Permission is checked before the component lookup, so a caller without read access gets an
    // AuthorizationException rather than a message revealing whether a component exists.
    ensurePermission(repository, asset);

    // Assets with no component, such as metadata files, cannot be identified and are rejected.
    org.sonatype.nexus.repository.content.Component component = asset.component().orElse(null);
    checkArgument(component != null, "Component not found for asset %s in repository %s", assetName, repositoryName);

    HealthCheckAssetDetailXO xo = new HealthCheckAssetDetailXO();

    // getHash throws IllegalStateException when there is no SHA1, so the result never carries a
    // null hash.
    xo.setHash(getHash(asset));
    xo.setComponentIdentifier(getComponentIdentifier(asset, component));

    return xo;
  }

  @Override
  public boolean isSupportedFormat(final String format) {
    // Normalizing first lets any format starting with "maven", such as "maven2", report as
    // supported.
    return getterByFormat.containsKey(getComponentFormat(format));
  }

  /**
   * A group repository yields its members; any other repository is treated as a one-element list
   * so identify can search both the same way.
   */
  private static List<Repository> allMembers(final Repository repository) {
    Optional<GroupFacet> optionalGroupFacet = repository.optionalFacet(GroupFacet.class);
    if (optionalGroupFacet.isPresent()) {
      return optionalGroupFacet.get().allMembers();
    }

    return Collections.singletonList(repository);
  }

  private void ensurePermission(final Repository repository, final FluentAsset asset) {
    // The repository format value selects both the variable resolver and the format passed to the
    // permission check; the cast expects that resolver to be an AssetVariableResolver.
    String format = repository.getFormat().getValue();
    // convert asset to a variable resolver
    AssetVariableResolver assetVariableResolver =
        (AssetVariableResolver) variableResolverAdapterManager.get(format);

    // Check if the current user has permission to 'read' content
    if (!contentPermissionChecker
        .isPermitted(repository.getName(), format, "read", assetVariableResolver.fromAsset(asset))) {
      // Shiro's AuthorizationException is unchecked and propagates straight out of identify.
      throw new AuthorizationException();
    }
  }

  /**
   * Checksums are keyed by algorithm name, so the SHA1 entry is read with the enum's name; a
   * missing blob and a missing SHA1 entry both end up null.
   */
  private String getHash(final FluentAsset asset) {
    String hash = asset.blob()
        .map(AssetBlob::checksums)
        .map(c -> c.get(HashAlgorithm.SHA1.name()))
        .orElse(null);

    checkState(hash != null, "Asset %s has no SHA1", asset.path());

    return hash;
  }

  /**
   * The format comes from the asset's own repository, which for a group lookup is the member where
   * it was found, not the group; an unmapped format raises IllegalArgumentException.
   */
  public ComponentIdentifier getComponentIdentifier(final FluentAsset asset, final org.sonatype.nexus.repository.content.Component component) {
    String format = getComponentFormat(asset.repository().getFormat().getValue());

    BiFunction<FluentAsset, org.sonatype.nexus.repository.content.Component, ComponentIdentifier> getter = getterByFormat.get(format);
    if (getter == null) {
      throw new IllegalArgumentException("Unsupported format " + format);
    }

    return getter.apply(asset, component);
  }

  /**
   * Coordinates come only from the path; a null classifier becomes an empty string, while the
   * extension is passed through as parsed.
   */
  private ComponentIdentifier getMavenComponentIdentifier(final FluentAsset asset, final org.sonatype.nexus.repository.content.Component component) {
    final String path = asset.path();
    MavenPath.Coordinates gav = mavenPathParser.parsePath(path).getCoordinates();
    checkArgument(gav != null, "Malformed Maven component with path %s.", path);
    return ComponentIdentifier.createMavenCoordinates(gav.getGroupId(), gav.getArtifactId(), gav.getVersion(),
        Optional.ofNullable(gav.getClassifier()).orElse(""), gav.getExtension());
  }

  /**
   * Only the package id and version parsed from the path are used; a path the parser cannot read
   * yields null and is rejected.
   */
  private ComponentIdentifier getNugetComponentIdentifier(final FluentAsset asset, final org.sonatype.nexus.repository.content.Component component) {
    final String path = asset.path();
    NugetPackageCoords coords = nugetPathParser.parsePath(path);
    checkArgument(coords != null, "Malformed NuGet component with path %s.", path);
    return ComponentIdentifier.createNugetCoordinates(coords.getId(), coords.getVersion());
  }

  private ComponentIdentifier getNpmComponentIdentifier(final FluentAsset asset, final org.sonatype.nexus.repository.content.Component component) {
    final String path = asset.path();

    String pathWithoutLeadingSlash = path;
    // Without stripping the leading slash, split would produce an empty first element and every
    // part count and index below would be off by one.
    if (path.startsWith("/")) {
      pathWithoutLeadingSlash = path.substring(1);
    }
    String[] pathParts = pathWithoutLeadingSlash.split("/");

    // Allowed parts are packageName/-/packageName-version.tgz, optionally preceded by a scope
    checkArgument(
        (pathParts.length == 4 || pathParts.length == 3) && pathWithoutLeadingSlash.endsWith(".tgz"),
        "Malformed npm component with path %s. If this is packageRoot, try selecting the "
            + "tarball instead.",
        path);

    String packageId = pathParts[0];
    int versionIdx = 2, packageIdx = 0;
    // Four parts mean a scoped package: the scope and name are joined as the id, and both indexes
    // shift by one to skip the scope.
    if (pathParts.length == 4) {
      packageId = packageId + "/" + pathParts[1];
      versionIdx += 1;
      packageIdx += 1;
    }

    // The version is the tarball name after "name-" up to ".tgz", e.g.
    // "/@scope/pkg/-/pkg-1.2.3.tgz" gives parts ["@scope","pkg","-","pkg-1.2.3.tgz"], id
    // "@scope/pkg", and substring(4, 9) = "1.2.3".
    String version = pathParts[versionIdx]
        .substring(pathParts[packageIdx].length() + 1,
            pathParts[versionIdx].indexOf(".tgz"));

    return ComponentIdentifier.createNpmCoordinates(packageId, version);
  }

  private ComponentIdentifier getPypiComponentIdentifier(final FluentAsset asset, final org.sonatype.nexus.repository.content.Component component) {
    // Name and version come from the asset's stored format attributes rather than the path, and
    // both are required.
    Map<String, Object> formatAttributes = FormatAttributesUtils.getFormatAttributes(asset);
    String name = (String) formatAttributes.get("name");
    checkArgument(name != null, "Missing name attribute for PyPI asset %s.", name);

    String version = (String) formatAttributes.get("version");
    checkArgument(version != null, "Missing version attribute for PyPI asset %s.", name);

    String path = asset.path();
    // File name, extension and qualifier are derived from the path; the qualifier is null when
    // PyPiInfoUtils finds none for this version.
    String fileName = PyPiInfoUtils.parseFileName(path);
    String extension = PyPiInfoUtils.parseExtension(fileName);
    String qualifier = PyPiInfoUtils.parseQualifier(fileName, version).orElse(null);

    return ComponentIdentifier.createPypiCoordinates(name, version, qualifier, extension);
  }

  /**
   * Name and version come from the component and the platform from the asset's format attributes;
   * a missing value raises IllegalArgumentException.
   */
  private ComponentIdentifier getRubyGemsComponentIdentifier(final FluentAsset asset, final org.sonatype.nexus.repository.content.Component component) {
    String name = component != null ? component.name() : null;
    checkArgument(name != null, "Missing name for RubyGem asset %s.", name);

    String version = component != null ? component.version() : null;
    checkArgument(version != null, "Missing version attribute for RubyGem asset %s.", name);

    Map<String, Object> formatAttributes = FormatAttributesUtils.getFormatAttributes(asset);
    String platform = (String) formatAttributes.get("platform");
    checkArgument(platform != null, "Missing platform attribute for RubyGem asset %s.", name);

    return ComponentIdentifier.createRubyGemsCoordinates(name, version, platform);
  }

  private ComponentIdentifier getCondaComponentIdentifier(final FluentAsset asset, final org.sonatype.nexus.repository.content.Component component) {
    final String path = asset.path();

    String name = component != null ? component.name() : null;
    String version = component != null ? component.version() : null;

    // Subdir, channel, build and type are parsed from the path and passed on unchecked; only name
    // and version are required.
    String subdir = CondaPathUtils.arch(path);
    String channel = CondaPathUtils.channel(path);
    String build = CondaPathUtils.build(path);
    String type = CondaPathUtils.type(path);

    checkArgument(name != null, "Missing name for Conda asset %s.", name);
    checkArgument(version != null, "Missing version for Conda asset %s.", name);

    return ComponentIdentifier.createCondaCoordinates(name, version, channel, build, subdir, type);
  }

  private ComponentIdentifier getCargoComponentIdentifier(final FluentAsset asset, final org.sonatype.nexus.repository.content.Component component) {
    // The component is dereferenced directly, relying on identify having already rejected assets
    // without a component.
    String name = component.name();
    String version = component.version();
    // The asset kind is passed as the coordinate type, so different kinds of the same crate
    // version get different identifiers.
    String type = asset.kind();

    checkArgument(name != null, "Missing name for Cargo asset %s.", name);
    checkArgument(version != null, "Missing version for Cargo asset %s.", name);

    return ComponentIdentifier.createCargoCoordinates(name, version, type);
  }

  private ComponentIdentifier getComposerComponentIdentifier(final FluentAsset asset, final org.sonatype.nexus.repository.content.Component component) {
    // Namespace, name and version all come from the component and all three are required.
    String namespace = component.namespace();
    String version = component.version();
    String name = component.name();

    checkArgument(namespace != null, "Missing namespace for Composer asset %s.", name);
    checkArgument(name != null, "Missing name for Composer asset %s.", name);
    checkArgument(version != null, "Missing version for Composer asset %s.", name);

    return ComponentIdentifier.createComposerCoordinates(namespace, name, version);
  }

  private ComponentIdentifier getHuggingFaceComponentIdentifier(
      final FluentAsset asset,
      final org.sonatype.nexus.repository.content.Component component)
  {
    String name = component.name();
    String version = component.version();
    String namespace = component.namespace();
    // The repo id joins namespace and name with a slash, e.g. namespace "org" and name "model"
    // give "org/model"; it is built before the null checks below.
    String repoId = component.namespace() + "/" + component.name();

    // The file name is the last path segment, so directory parts of the path do not affect model,
    // format or extension.
    String[] pathParts = asset.path().split("/");
    String fileName = pathParts[pathParts.length - 1];
    // The model is the file name up to its first dot and the model format is the part before its
    // first underscore, so "pytorch_model.bin" gives model "pytorch_model", format "pytorch" and
    // extension "bin". A file name without a dot or underscore is rejected as malformed.
    checkArgument(fileName.contains(".") && fileName.contains("_"), "Malformed HuggingFace asset with path %s.",
        asset.path());
    String model = fileName.substring(0, fileName.indexOf("."));
    String modelFormat = fileName.substring(0, fileName.indexOf("_"));
    // The extension is everything after the first dot, so "a_b.c.d" yields extension "c.d" and
    // model "a_b".
    String modelExtension = fileName.substring(fileName.indexOf(".") + 1);

    checkArgument(name != null, "Missing name for HuggingFace asset %s.", name);
    checkArgument(version != null, "Missing version for HuggingFace asset %s.", name);
    checkArgument(namespace != null, "Missing namespace for HuggingFace asset %s.", name);

    return ComponentIdentifier.createHuggingfaceModelCoordinates(
        repoId,
        model,
        version,
        modelFormat,
        modelExtension
    );
  }

  private String getComponentFormat(final String repositoryFormat) {
    // Any format starting with "maven" maps to the single Maven entry
    if (repositoryFormat.startsWith("maven")) {
      return "maven";
    }
    // Other formats are returned unchanged, so their getterByFormat keys must match the repository
    // format value exactly.
    return repositoryFormat;
  }
}
