/*
 * Stand-in for the host's (Nexus) Orient asset: a path (name) in a bucket with its format, attributes (checksums
 * under "checksum", format attributes under the format's name), its component and its blob. Instances are
 * detached copies: changes reach the database only through StorageTx.saveAsset.
 */
package org.sonatype.nexus.repository.storage;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import com.google.common.hash.HashCode;
import org.joda.time.DateTime;
import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobRef;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.common.entity.AbstractEntity;
import org.sonatype.nexus.common.entity.EntityHelper;
import org.sonatype.nexus.common.entity.EntityId;
import org.sonatype.nexus.common.hash.HashAlgorithm;

public class Asset
    extends AbstractEntity
{
  private final Bucket bucket;

  private final String format;

  private final EntityId componentId;

  private String name;

  private Map<String, Object> attributes = new HashMap<>();

  private BlobRef blobRef;

  private String contentType;

  private DateTime blobCreated;

  Asset(final EntityId id, final Bucket bucket, final String format, @Nullable final EntityId componentId) {
    setEntityId(id);
    this.bucket = bucket;
    this.format = format;
    this.componentId = componentId;
  }

  Bucket bucket() {
    return bucket;
  }

  public String name() {
    return name;
  }

  public Asset name(final String name) {
    this.name = name;
    return this;
  }

  public String format() {
    return format;
  }

  @Nullable
  public EntityId componentId() {
    return componentId;
  }

  public NestedAttributesMap attributes() {
    return new NestedAttributesMap("attributes", attributes);
  }

  public NestedAttributesMap formatAttributes() {
    return attributes().child(format);
  }

  @Nullable
  public HashCode getChecksum(final HashAlgorithm algorithm) {
    Object checksums = attributes.get("checksum");
    Object hex = checksums instanceof Map ? ((Map<?, ?>) checksums).get(algorithm.name().toLowerCase()) : null;
    return hex == null ? null : HashCode.fromString((String) hex);
  }

  @Nullable
  public BlobRef blobRef() {
    return blobRef;
  }

  @Nullable
  public String contentType() {
    return contentType;
  }

  @Nullable
  public DateTime blobCreated() {
    return blobCreated;
  }

  void attachBlob(final Blob blob, final String contentType, final Map<String, Object> checksums) {
    if (blobCreated == null) {
      blobCreated = blob.getMetrics().getCreationTime();
    }
    blobRef = blob.getId();
    this.contentType = contentType;
    attributes.put("checksum", checksums);
  }

  Asset copy() {
    Asset copy = new Asset(EntityHelper.id(this), bucket, format, componentId);
    copy.name = name;
    copy.attributes = ComponentDatabase.deepCopy(attributes);
    copy.blobRef = blobRef;
    copy.contentType = contentType;
    copy.blobCreated = blobCreated;
    return copy;
  }

  /**
   * The fields a query can name.
   */
  Map<String, Object> record() {
    Map<String, Object> record = new HashMap<>();
    record.put("id", EntityHelper.id(this).getValue());
    record.put("bucket", bucket.repositoryName());
    record.put("component", componentId == null ? null : componentId.getValue());
    record.put("name", name);
    record.put("format", format);
    record.put("attributes", attributes);
    record.put("content_type", contentType);
    return record;
  }

  @Override
  public String toString() {
    return "Asset{" + bucket.repositoryName() + ":" + name + "}";
  }
}
