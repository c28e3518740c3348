/*
 * Stand-in for the host's (Nexus) Orient component: group, name and version of a format in a bucket.
 * Instances are detached copies: changes reach the database only through StorageTx.saveComponent.
 */
package org.sonatype.nexus.repository.storage;

import javax.annotation.Nullable;

import org.sonatype.nexus.common.entity.AbstractEntity;
import org.sonatype.nexus.common.entity.EntityHelper;
import org.sonatype.nexus.common.entity.EntityId;

public class Component
    extends AbstractEntity
{
  private final Bucket bucket;

  private final String format;

  private String group;

  private String name;

  private String version;

  Component(final EntityId id, final Bucket bucket, final String format) {
    setEntityId(id);
    this.bucket = bucket;
    this.format = format;
  }

  Bucket bucket() {
    return bucket;
  }

  public String format() {
    return format;
  }

  @Nullable
  public String group() {
    return group;
  }

  public Component group(@Nullable final String group) {
    this.group = group;
    return this;
  }

  public String name() {
    return name;
  }

  public Component name(final String name) {
    this.name = name;
    return this;
  }

  public String version() {
    return version;
  }

  public Component version(final String version) {
    this.version = version;
    return this;
  }

  Component copy() {
    Component copy = new Component(EntityHelper.id(this), bucket, format);
    copy.group = group;
    copy.name = name;
    copy.version = version;
    return copy;
  }
}
