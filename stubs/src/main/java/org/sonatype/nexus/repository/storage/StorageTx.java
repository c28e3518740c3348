/*
 * Stand-in for the host's (Nexus) Orient storage transaction: reads the committed database plus its own writes,
 * keeps saves and deletes until commit, then applies them at once and posts the asset events through the
 * EventManager; rollback and close drop what was not committed. Entities handed out are detached copies.
 */
package org.sonatype.nexus.repository.storage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.annotation.Nullable;

import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobRef;
import org.sonatype.nexus.common.entity.EntityHelper;
import org.sonatype.nexus.common.entity.EntityId;
import org.sonatype.nexus.common.event.EventManager;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.transaction.Transaction;

import static com.google.common.base.Preconditions.checkState;

public class StorageTx
    implements Transaction
{
  private final ComponentDatabase db;

  private final EventManager eventManager;

  private final Map<String, Asset> assetWrites = new LinkedHashMap<>();

  private final Map<String, Component> componentWrites = new LinkedHashMap<>();

  StorageTx(final ComponentDatabase db, final EventManager eventManager) {
    this.db = db;
    this.eventManager = eventManager;
  }

  @Override
  public void begin() {
    rollback();
  }

  @Override
  public void commit() {
    List<AssetEvent> events = db.apply(assetWrites, componentWrites);
    rollback();
    events.forEach(eventManager::post);
  }

  @Override
  public void rollback() {
    assetWrites.clear();
    componentWrites.clear();
  }

  @Override
  public void close() {
    rollback();
  }

  /**
   * Makes a new bucket from the repository name on every call, so it never returns null; Nexus
   * reads the bucket stored for the repository instead.
   */
  public Bucket findBucket(final Repository repository) {
    return new Bucket(repository.getName());
  }

  @Nullable
  public Asset findAsset(final EntityId id, final Bucket bucket) {
    Asset asset = assets().get(id.getValue());
    return asset != null && asset.bucket().equals(bucket) ? asset.copy() : null;
  }

  @Nullable
  public Asset findAssetWithProperty(final String property, final Object value, final Bucket bucket) {
    return assets().values().stream()
        .filter(asset -> asset.bucket().equals(bucket) && value.equals(OrientSql.value(asset.record(), property)))
        .findFirst().map(Asset::copy).orElse(null);
  }

  /**
   * Assets of the repositories (all when null) matching the Orient SQL where clause, ordered and limited as the
   * suffix says (by id otherwise).
   */
  public Iterable<Asset> findAssets(
      @Nullable final String whereClause,
      @Nullable final Map<String, Object> parameters,
      @Nullable final Iterable<Repository> repositories,
      @Nullable final String querySuffix)
  {
    return select(assets().values(), whereClause, parameters, repositories, querySuffix)
        .stream().map(Asset::copy).collect(Collectors.toList());
  }

  public Iterable<Asset> findAssets(final Query query, @Nullable final Iterable<Repository> repositories) {
    return findAssets(query.getWhere(), query.getParameters(), repositories, query.getQuerySuffix());
  }

  public Iterable<Asset> browseAssets(final Bucket bucket) {
    return assets().values().stream().filter(asset -> asset.bucket().equals(bucket)).map(Asset::copy)
        .collect(Collectors.toList());
  }

  public Iterable<Asset> browseAssets(final Component component) {
    EntityId id = EntityHelper.id(component);
    return assets().values().stream().filter(asset -> id.equals(asset.componentId())).map(Asset::copy)
        .collect(Collectors.toList());
  }

  @Nullable
  public Component findComponent(@Nullable final EntityId id) {
    Component component = id == null ? null : components().get(id.getValue());
    return component == null ? null : component.copy();
  }

  public Iterable<Component> browseComponents(final Bucket bucket) {
    return components().values().stream().filter(component -> component.bucket().equals(bucket))
        .map(Component::copy).collect(Collectors.toList());
  }

  /**
   * The database hands out the id as soon as the entity is created, so an unsaved component or
   * asset already has an id; in Nexus an entity gets its id only when it is saved.
   */
  public Component createComponent(final Bucket bucket, final String format) {
    return new Component(db.nextId(), bucket, format);
  }

  public Asset createAsset(final Bucket bucket, final String format) {
    return new Asset(db.nextId(), bucket, format, null);
  }

  public Asset createAsset(final Bucket bucket, final Component component) {
    return new Asset(db.nextId(), bucket, component.format(), EntityHelper.id(component));
  }

  public void saveComponent(final Component component) {
    componentWrites.put(EntityHelper.id(component).getValue(), component.copy());
  }

  public void saveAsset(final Asset asset) {
    assetWrites.put(EntityHelper.id(asset).getValue(), asset.copy());
  }

  /**
   * Only marks the asset as deleted, and its blob stays in the store; Nexus's deleteAsset deletes
   * the asset's blob as well by default.
   */
  public void deleteAsset(final Asset asset) {
    assetWrites.put(EntityHelper.id(asset).getValue(), null);
  }

  /**
   * Deletes the component with its assets.
   */
  public void deleteComponent(final Component component) {
    browseAssets(component).forEach(this::deleteAsset);
    componentWrites.put(EntityHelper.id(component).getValue(), null);
  }

  /**
   * Stores the content as a new blob of the asset, with its content type and checksums (attributes
   * "checksum": md5, sha1, sha256, sha512 as hex). The asset still has to be saved.
   */
  public Blob setBlob(final Asset asset, final byte[] content, final String contentType) {
    Blob blob = db.storeBlob(content);
    Map<String, Object> checksums = new HashMap<>();
    for (HashAlgorithm algorithm : HashAlgorithm.values()) {
      checksums.put(algorithm.name().toLowerCase(), algorithm.function().hashBytes(content).toString());
    }
    asset.attachBlob(blob, contentType, checksums);
    return blob;
  }

  /**
   * A missing blob fails here with IllegalStateException from checkState, where Nexus throws its
   * MissingBlobException.
   */
  public Blob requireBlob(final BlobRef blobRef) {
    Blob blob = db.blob(blobRef);
    checkState(blob != null, "Blob not found: %s", blobRef);
    return blob;
  }

  private TreeMap<String, Asset> assets() {
    return ComponentDatabase.overlay(db.assets(), assetWrites);
  }

  private TreeMap<String, Component> components() {
    return ComponentDatabase.overlay(db.components(), componentWrites);
  }

  private static List<Asset> select(
      final Collection<Asset> assets,
      @Nullable final String whereClause,
      @Nullable final Map<String, Object> parameters,
      @Nullable final Iterable<Repository> repositories,
      @Nullable final String querySuffix)
  {
    Set<String> names = repositories == null ? null : StreamSupport.stream(repositories.spliterator(), false)
        .map(Repository::getName).collect(Collectors.toSet());
    List<Asset> scoped = new ArrayList<>();
    for (Asset asset : assets) {
      if (names == null || names.contains(asset.bucket().repositoryName())) {
        scoped.add(asset);
      }
    }
    return OrientSql.select(scoped, Asset::record, whereClause,
        parameters == null ? Collections.emptyMap() : parameters, querySuffix);
  }
}
