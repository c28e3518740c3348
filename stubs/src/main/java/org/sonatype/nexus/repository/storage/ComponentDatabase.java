/*
 * Stand-in for the host's (Nexus) component database (Orient): the committed assets, components and blobs of
 * all repositories, in memory. Transactions read it and apply their writes to it on commit; applying makes the
 * asset events: created, deleted, and updated when the asset's content (blob) changed.
 */
package org.sonatype.nexus.repository.storage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobRef;
import org.sonatype.nexus.common.entity.EntityId;

public class ComponentDatabase
{
  private final AtomicLong sequence = new AtomicLong();

  private final TreeMap<String, Asset> assets = new TreeMap<>();

  private final TreeMap<String, Component> components = new TreeMap<>();

  private final Map<BlobRef, Blob> blobs = new ConcurrentHashMap<>();

  /**
   * Ids sort in creation order.
   */
  EntityId nextId() {
    return new EntityId(String.format("#%012d", sequence.incrementAndGet()));
  }

  synchronized TreeMap<String, Asset> assets() {
    return new TreeMap<>(assets);
  }

  synchronized TreeMap<String, Component> components() {
    return new TreeMap<>(components);
  }

  Blob storeBlob(final byte[] content) {
    Blob blob = new Blob(new BlobRef(UUID.randomUUID().toString()), content);
    blobs.put(blob.getId(), blob);
    return blob;
  }

  Blob blob(final BlobRef ref) {
    return blobs.get(ref);
  }

  /**
   * Applies a transaction's writes (a null value deletes) and returns the asset events they make.
   */
  synchronized List<AssetEvent> apply(final Map<String, Asset> assetWrites, final Map<String, Component> componentWrites) {
    overlay(components, componentWrites);
    List<AssetEvent> events = new ArrayList<>();
    assetWrites.forEach((id, asset) -> {
      if (asset == null) {
        Asset previous = assets.remove(id);
        if (previous != null) {
          events.add(new AssetDeletedEvent(previous.copy()));
        }
        return;
      }
      Asset previous = assets.put(id, asset);
      if (previous == null) {
        events.add(new AssetCreatedEvent(asset.copy()));
      }
      else if (!Objects.equals(previous.blobRef(), asset.blobRef())) {
        events.add(new AssetUpdatedEvent(asset.copy()));
      }
    });
    return events;
  }

  /**
   * Puts the writes into the entities by id (a null value deletes).
   */
  static <M extends Map<String, T>, T> M overlay(final M entities, final Map<String, T> writes) {
    writes.forEach((id, entity) -> {
      if (entity == null) {
        entities.remove(id);
      }
      else {
        entities.put(id, entity);
      }
    });
    return entities;
  }

  /**
   * Drops a deleted repository's content.
   */
  public synchronized void drop(final String repositoryName) {
    assets.values().removeIf(asset -> asset.bucket().repositoryName().equals(repositoryName));
    components.values().removeIf(component -> component.bucket().repositoryName().equals(repositoryName));
  }

  @SuppressWarnings("unchecked")
  public static <T> T deepCopy(final T value) {
    if (value instanceof Map) {
      Map<String, Object> copy = new HashMap<>();
      ((Map<String, Object>) value).forEach((key, child) -> copy.put(key, deepCopy(child)));
      return (T) copy;
    }
    if (value instanceof List) {
      List<Object> copy = new ArrayList<>();
      ((List<Object>) value).forEach(child -> copy.add(deepCopy(child)));
      return (T) copy;
    }
    return value;
  }
}
