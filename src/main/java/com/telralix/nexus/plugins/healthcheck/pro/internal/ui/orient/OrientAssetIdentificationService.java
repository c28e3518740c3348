/*
 * Looks up one asset by name in a repository, or in all members of a group, checks that the caller
 * may read it, and returns a detail object holding the asset's SHA1 and a component identifier.
 * The identifier is built by a per-format getter chosen from a map that the constructor fills once
 * and that is only read afterwards. Format names that start with "maven" are folded to "maven"
 * before any lookup, so isSupportedFormat and getComponentIdentifier agree on which formats work.
 * Each getter rejects incomplete data with IllegalArgumentException, and formats with no getter
 * are rejected the same way.
 */
package com.telralix.nexus.plugins.healthcheck.pro.internal.ui.orient;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.hash.HashCode;
import com.telralix.clm.dto.model.component.ComponentIdentifier;
import com.telralix.nexus.plugins.healthcheck.pro.internal.ui.AssetIdentificationService;
import com.telralix.nexus.plugins.healthcheck.pro.internal.ui.HealthCheckAssetDetailXO;
import com.telralix.nexus.repository.conda.util.CondaPathUtils;
import com.telralix.nexus.repository.pypi.PyPiInfoUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;

import javax.annotation.Priority;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.shiro.authz.AuthorizationException;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.group.GroupFacet;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.maven.MavenPath;
import org.sonatype.nexus.repository.maven.MavenPathParser;
import org.sonatype.nexus.repository.security.ContentPermissionChecker;
import org.sonatype.nexus.repository.security.VariableResolverAdapterManager;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.AssetVariableResolver;
import org.sonatype.nexus.repository.storage.Component;
import org.sonatype.nexus.repository.storage.Query;
import org.sonatype.nexus.repository.storage.StorageFacet;
import org.sonatype.nexus.repository.storage.StorageTx;
import org.sonatype.nexus.transaction.Transactional;
import org.sonatype.nexus.transaction.UnitOfWork;

/**
 * Orient-specific implementation of asset identification service.
 */
@Named
@Priority(Integer.MAX_VALUE)
@Singleton
public class OrientAssetIdentificationService
    implements AssetIdentificationService
{
  private final RepositoryManager repositoryManager;

  private final MavenPathParser mavenPathParser;

  private final ContentPermissionChecker contentPermissionChecker;

  private final VariableResolverAdapterManager variableResolverAdapterManager;

  /**
   * Keys are format names after getComponentFormat has folded them; values build the identifier
   * from the asset and its component, which may be null.
   */
  private final Map<String, BiFunction<Asset, Component, ComponentIdentifier>> getterByFormat = new HashMap<>();

  @Inject
  public OrientAssetIdentificationService(final RepositoryManager repositoryManager,
                                          final MavenPathParser mavenPathParser,
                                          final ContentPermissionChecker contentPermissionChecker,
                                          final VariableResolverAdapterManager variableResolverAdapterManager)
  {
    this.repositoryManager = Preconditions.checkNotNull(repositoryManager);
    this.mavenPathParser = Preconditions.checkNotNull(mavenPathParser);
    this.contentPermissionChecker = Preconditions.checkNotNull(contentPermissionChecker);
    this.variableResolverAdapterManager = Preconditions.checkNotNull(variableResolverAdapterManager);
    // Until this runs the map is empty, so no format would count as supported.
    initializeGetterByFormatMap();
  }

  private void initializeGetterByFormatMap() {
    // The keys "go" and "yum" map to the Golang and RPM getters, so the key must match the format
    // value, not the coordinate type.
    getterByFormat.put("maven", this::getMavenComponentIdentifier);
    getterByFormat.put("nuget", this::getNugetComponentIdentifier);
    getterByFormat.put("npm", this::getNpmComponentIdentifier);
    getterByFormat.put("pypi", this::getPypiComponentIdentifier);
    getterByFormat.put("conda", this::getCondaComponentIdentifier);
    getterByFormat.put("go", this::getGolangComponentIdentifier);
    getterByFormat.put("yum", this::getRpmComponentIdentifier);
    getterByFormat.put("rubygems", this::getRubygemsComponentIdentifier);
  }

  @Override
  public HealthCheckAssetDetailXO identify(final String repositoryName, final String assetName)
  {
    // An unknown name yields null here, which the check below turns into an
    // IllegalArgumentException naming the repository.
    Repository repository = repositoryManager.get(repositoryName);
    Preconditions.checkArgument(repository != null, "Repository %s not found", repositoryName);

    // The first transaction matches the exact asset name, capped at one row, across every
    // repository from allMembers; if several group members hold that name, only the first match
    // returned is used, and no match gives null.
    final Asset asset = Transactional.operation.withDb(repository.facet(StorageFacet.class).txSupplier()).call(() -> {
      StorageTx tx = UnitOfWork.currentTx();
      return Iterables.getFirst(tx.findAssets(Query.builder().where("name").eq(assetName).suffix("limit 1").build(),
                                              allMembers(repository)),
                                null);
    });
    Preconditions.checkArgument(asset != null, "Asset %s not found in repository %s", assetName, repositoryName);
    // The permission check runs before the component is loaded or the hash is read, so a refused
    // caller gets an AuthorizationException and nothing more is read.
    ensurePermission(repository, asset);
    // The component is fetched by the asset's component id in a second transaction on the
    // repository's own storage facet; getters that read it treat a null component as missing data.
    final Component component =  Transactional.operation.withDb(repository.facet(StorageFacet.class).txSupplier()).call(() -> {
      StorageTx tx = UnitOfWork.currentTx();
      return tx.findComponent(asset.componentId());
    });

    HealthCheckAssetDetailXO xo = new HealthCheckAssetDetailXO();
    // getHash throws IllegalStateException when the asset has no SHA1, so the detail object is
    // never returned without a hash.
    xo.setHash(getHash(asset));
    xo.setComponentIdentifier(getComponentIdentifier(asset, component));

    return xo;
  }

  /**
   * For a group this returns the group facet's member list; for any other repository it returns a
   * one-element list holding the repository itself.
   */
  private static List<Repository> allMembers(Repository repository) {
    Optional<GroupFacet> optionalGroupFacet = repository.optionalFacet(GroupFacet.class);
    if(optionalGroupFacet.isPresent()) {
      return optionalGroupFacet.get().allMembers();
    }
    return Collections.singletonList(repository);
  }

  /**
   * The resolver is chosen by the repository's format and cast to AssetVariableResolver; the
   * "read" check is made against the requested repository's name, which is the group's name when a
   * group was asked for.
   */
  private void ensurePermission(final Repository repository, final Asset asset) {
    final String format = repository.getFormat().getValue();
    AssetVariableResolver assetVariableResolver =
        (AssetVariableResolver) variableResolverAdapterManager.get(format);
    if (!contentPermissionChecker.isPermitted(
        repository.getName(),
        format,
        "read",
        assetVariableResolver.fromAsset(asset))) {
      throw new AuthorizationException();
    }
  }

  private String getHash(final Asset asset) {
    // The SHA1 comes back as a HashCode, and its toString gives the lowercase hex form returned to
    // the caller.
    HashCode hash = asset.getChecksum(HashAlgorithm.SHA1);
    Preconditions.checkState(hash != null, "Asset %s has no SHA1", asset.name());

    return hash.toString();
  }

  /**
   * For example, an asset with format "maven2" is folded to "maven" and handled by the Maven
   * getter, while "docker" has no entry and throws "Unsupported format docker".
   */
  public ComponentIdentifier getComponentIdentifier(final Asset asset, final Component component) {
    String format = getComponentFormat(asset.format());
    BiFunction<Asset, Component, ComponentIdentifier> getter = getterByFormat.get(format);
    if (getter == null) {
      throw new IllegalArgumentException("Unsupported format " + format);
    }
    return getter.apply(asset, component);
  }

  @Override
  public boolean isSupportedFormat(final String format)
  {
    // The same folding applies here, so "maven2" counts as supported even though only "maven" is a
    // key.
    return getterByFormat.containsKey(getComponentFormat(format));
  }

  private ComponentIdentifier getGolangComponentIdentifier(final Asset asset, final Component component)
  {
    // Go coordinates come only from the component; a null component fails the name check first.
    final String name = component != null ? component.name() : null;
    Preconditions.checkArgument(name != null, "Missing name attribute for Go asset %s.", asset.name());
    final String version = component != null ? component.version() : null;
    Preconditions.checkArgument(version != null, "Missing version attribute for Go asset %s.", asset.name());

    return ComponentIdentifier.createGolangCoordinates(name, version);
  }

  private ComponentIdentifier getMavenComponentIdentifier(final Asset asset, final Component component) {
    String path = asset.name();
    // The coordinates are null when the path is not an artifact path, such as a metadata file, and
    // that fails the check below.
    MavenPath.Coordinates gav = mavenPathParser.parsePath(path).getCoordinates();
    Preconditions.checkArgument(gav != null, "Malformed Maven component with path %s.", path);
    return ComponentIdentifier.createMavenCoordinates(
        gav.getGroupId(),
        gav.getArtifactId(),
        gav.getVersion(),
        Optional.ofNullable(gav.getClassifier()).orElse(""),
        gav.getExtension());
  }

  private ComponentIdentifier getNugetComponentIdentifier(final Asset asset, final Component component) {
    String path = asset.name();
    String[] pathParts = path.split("/");
    // The path must be exactly "id/version", such as "Newtonsoft.Json/12.0.3"; any other count of
    // segments is rejected.
    Preconditions.checkArgument(pathParts.length == 2, "Malformed NuGet component with path %s.", path);
    return ComponentIdentifier.createNugetCoordinates(pathParts[0], pathParts[1]);
  }

  private ComponentIdentifier getNpmComponentIdentifier(final Asset asset, final Component component) {
    String path = asset.name();
    String[] pathParts = path.split("/");
    // Three segments is an unscoped tarball path and four a scoped one; the ".tgz" check rejects
    // package-root paths, which have fewer segments or no tarball suffix.
    Preconditions.checkArgument(
      (pathParts.length == 4 || pathParts.length == 3) && path.endsWith(".tgz"),
      "Malformed npm component with path %s. If this is packageRoot, try selecting the tarball instead.",
      path);

    String packageId = pathParts[0];
    int versionIdx = 2;
    int packageIdx = 0;
    // Scoped example "@scope/pkg/-/pkg-1.0.0.tgz": packageId becomes "@scope/pkg", the package
    // segment is "pkg" at index 1 and the file is at index 3.
    if (pathParts.length == 4) {
      packageId += "/" + pathParts[1];
      versionIdx++;
      packageIdx++;
    }
    // The version sits between the package name plus its dash and ".tgz": for
    // "lodash/-/lodash-4.17.21.tgz" this is substring(7, 14), giving "4.17.21"; for
    // "pkg-1.0.0.tgz" it is substring(4, 9), giving "1.0.0".
    String version = pathParts[versionIdx].substring(
        pathParts[packageIdx].length() + 1,
        pathParts[versionIdx].indexOf(".tgz")
    );
    return ComponentIdentifier.createNpmCoordinates(packageId, version);
  }

  private ComponentIdentifier getPypiComponentIdentifier(final Asset asset, final Component component) {
    // Name and version come from the asset's format attributes, not from the component, so a null
    // component does not matter here.
    String name = asset.formatAttributes().get("name", String.class);
    Preconditions.checkArgument(name != null, "Missing name attribute for PyPI asset %s.", asset.name());
    String version = asset.formatAttributes().get("version", String.class);
    Preconditions.checkArgument(version != null, "Missing version attribute for PyPI asset %s.", asset.name());
    String path = asset.name();
    String filename = PyPiInfoUtils.parseFileName(path);
    String extension = PyPiInfoUtils.parseExtension(filename);
    // The qualifier is parsed from the filename with the version as a guide and is null when none
    // is found.
    String qualifier = PyPiInfoUtils.parseQualifier(filename, version).orElse(null);

    return ComponentIdentifier.createPypiCoordinates(name, version, qualifier, extension);
  }

  private ComponentIdentifier getRpmComponentIdentifier(final Asset asset, final Component component)
  {
    // Name and architecture come from asset attributes while version comes from the component, so
    // all three checks must pass.
    String name = asset.formatAttributes().get("name", String.class);
    Preconditions.checkArgument(name != null, "Missing name attribute for yum asset %s.", asset.name());
    final String version = component != null ? component.version() : null;
    Preconditions.checkArgument(version != null, "Missing version for yum asset %s.", asset.name());
    final String architecture = asset.formatAttributes().get("architecture", String.class);
    Preconditions.checkArgument(architecture != null, "Missing architecture attribute for yum asset %s.", asset.name());
    return ComponentIdentifier.createRpmCoordinates(name, version, architecture);
  }

  private ComponentIdentifier getRubygemsComponentIdentifier(final Asset asset, final Component component)
  {
    // Name and version come from the component, but platform is an asset attribute that must also
    // be present.
    final String name = component != null ? component.name() : null;
    Preconditions.checkArgument(name != null, "Missing name for RubyGem asset %s.", asset.name());
    final String version = component != null ? component.version() : null;
    Preconditions.checkArgument(version != null, "Missing version attribute for RubyGem asset %s.", asset.name());
    String platform = asset.formatAttributes().get("platform", String.class);
    Preconditions.checkArgument(platform != null, "Missing platform attribute for RubyGem asset %s.", asset.name());

    return ComponentIdentifier.createRubyGemsCoordinates(name, version, platform);
  }

  private ComponentIdentifier getCondaComponentIdentifier(final Asset asset, final Component component)
  {
    String path = asset.name();
    String name = component != null ? component.name() : null;
    String version = component != null ? component.version() : null;
    // The component's group is used as the subdir; channel, build and type are derived from the
    // path, and only name and version are checked before they are passed on.
    String subdir = component != null ? component.group() : null;
    String channel = CondaPathUtils.channel(path);
    String build = CondaPathUtils.build(path);
    String type = CondaPathUtils.type(path);
    Preconditions.checkArgument(name != null, "Missing name for Conda asset %s.", asset.name());
    Preconditions.checkArgument(version != null, "Missing version for Conda asset %s.", asset.name());

    return ComponentIdentifier.createCondaCoordinates(name, version, channel, build, subdir, type);
  }

  private String getComponentFormat(final String repositoryFormat) {
    // Any format starting with "maven", such as "maven2", becomes "maven"; all other values are
    // returned unchanged.
    if (repositoryFormat.startsWith("maven")) {
      return "maven";
    }
    return repositoryFormat;
  }
}
