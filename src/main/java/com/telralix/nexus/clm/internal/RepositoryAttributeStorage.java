package com.telralix.nexus.clm.internal;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.common.event.EventAware;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.attributes.AttributesFacet;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.manager.RepositoryMetadataUpdatedEvent;

@Named
@Singleton
public class RepositoryAttributeStorage
    extends ComponentSupport
    implements EventAware
{
  private final RepositoryManager repositoryManager;

  // Because this cache could get hit a lot we are caching it to prevent it from constantly hitting the db
  private final Map<String, Long> quarantineEnabledCache;

  public static final String REPOSITORY_AUDIT_ASSET_TIMESTAMP_KEY = "auditAssetTimestamp";

  private static final String QUARANTINE_ENABLED_TIMESTAMP_KEY = "quarantineEnabledTimestamp";

  private static final String AUDIT_ENABLED_KEY = "auditEnabled";

  private static final String AUDIT_TIMESTAMP_KEY = "auditTimestamp";

  private static final String QUARANTINE_LAST_UPDATE_TIMESTAMP_KEY = "quarantineLastUpdateTimestamp";

  @Inject
  RepositoryAttributeStorage(final RepositoryManager repositoryManager) {
    this.repositoryManager = Preconditions.checkNotNull(repositoryManager);
    quarantineEnabledCache = new ConcurrentHashMap<>();
  }

  @VisibleForTesting
  Map<String, Long> getQuarantineEnabledCache() {
    return quarantineEnabledCache;
  }

  private boolean isExisting(final String repositoryName) {
    if (this.repositoryManager.get(repositoryName) != null) {
      return true;
    }
    return false;
  }

  public boolean getAuditEnabled(final String repoName) {
    String enabled = getAttribute(repoName, AUDIT_ENABLED_KEY);
    return Boolean.valueOf(enabled);
  }

  public void setAuditEnabled(final String repoName, final boolean enable) {
    // A missing repository cannot be read, because getAttributesFacet would throw, so only its
    // cache entry is dropped.
    if (!enable && !isExisting(repoName)) {
      quarantineEnabledCache.remove(repoName);
      return;
    }

    boolean wasEnabled = getAuditEnabled(repoName);

    if (wasEnabled != enable) {
      Map<String, String> attributes = new HashMap<>();

      if (enable) {
        // True means we are updating it to enable
        attributes.put(AUDIT_TIMESTAMP_KEY, Long.toString(System.currentTimeMillis()));
      }
      else {
        // False means we need to clear all attributes
        attributes.put(AUDIT_TIMESTAMP_KEY, null);
        attributes.put(QUARANTINE_ENABLED_TIMESTAMP_KEY, null);
        attributes.put(QUARANTINE_LAST_UPDATE_TIMESTAMP_KEY, null);
      }

      // Only update if its not the same value
      attributes.put(AUDIT_ENABLED_KEY, Boolean.toString(enable));
      saveAttributes(repoName, attributes);
    }
  }

  @Nullable
  public Long getQuarantineEnabledTime(String repoName) {
    // If we are providing a check on every asset, then its best to cache it as it could cause a lot of lookups to our DB
    Long timestamp = quarantineEnabledCache.computeIfAbsent(repoName, repositoryName -> {
      String timestampString = getAttribute(repositoryName, QUARANTINE_ENABLED_TIMESTAMP_KEY);
      if (timestampString != null) {
        return Long.valueOf(timestampString);
      }
      return 0L;
    });

    return timestamp > 0 ? timestamp : null;
  }

  public void setQuarantineEnabled(String repoName, boolean enable) {
    // The cache is not updated here. A fresh value depends on the RepositoryMetadataUpdatedEvent
    // that saving is expected to trigger.
    boolean wasEnabled = getQuarantineEnabledTime(repoName) != null;

    if (wasEnabled != enable) {
      Map<String, String> attributes = new HashMap<>();
      if (enable) {
        // True means we are enabling quarantine
        long currentTimestamp = System.currentTimeMillis();
        attributes.put(QUARANTINE_ENABLED_TIMESTAMP_KEY, Long.toString(currentTimestamp));
      }
      else {
        // False means we need to clear all quarantine attributes
        // Note: We still need to keep the audit attributes
        attributes.put(QUARANTINE_ENABLED_TIMESTAMP_KEY, null);
        attributes.put(QUARANTINE_LAST_UPDATE_TIMESTAMP_KEY, null);
      }
      saveAttributes(repoName, attributes);
    }
  }

  @Nullable
  public Long getQuarantineLastUpdateTimestamp(final String repoName) {
    String timestamp = getAttribute(repoName, QUARANTINE_LAST_UPDATE_TIMESTAMP_KEY);
    //LastUpdateTimestamp should mimic QuarantineEnabledTimestamp unless overridden
    if (timestamp == null) {
      // Falls back to the enable time, which is null when quarantine is off.
      return getQuarantineEnabledTime(repoName);
    }

    return Long.valueOf(timestamp);
  }

  public void setQuarantineLastUpdateTimestamp(final String repoName, final long timestamp) {
    //quarantine must be enabled in order to set its timestamp
    if (getQuarantineEnabledTime(repoName) != null) {
      Map<String, String> attributes = new HashMap<>();
      attributes.put(QUARANTINE_LAST_UPDATE_TIMESTAMP_KEY, Long.toString(timestamp));
      saveAttributes(repoName, attributes);
    }
  }

  /**
   * Removes the whole "firewall" child, which holds all keys in this class. The cache entry is
   * dropped even when the repository is already gone.
   */
  public void clearAttributes(String repoName) {
    // It could be that the repo is actually being deleted, so we need to double check before grabbing attributes
    if (isExisting(repoName)) {
      getAttributesFacet(repoName).modifyAttributes(attributes -> {
        attributes.child("firewall").clear();
      });
    }
    quarantineEnabledCache.remove(repoName);
  }

  @Nullable
  public String getAuditTimestamp(final String repoName) {
    return getAttribute(repoName, AUDIT_TIMESTAMP_KEY);
  }

  public void clearAuditTimestamp(final String repoName) {
    Map<String, String> attributes = new HashMap<>();
    // Need to override existing value with null to delete
    attributes.put(AUDIT_TIMESTAMP_KEY, null);
    saveAttributes(repoName, attributes);
  }

  private AttributesFacet getAttributesFacet(final String repositoryName) {
    Repository repository = this.repositoryManager.get(repositoryName);
    Preconditions.checkArgument(repository != null, "Repository not found: " + repositoryName);
    return repository.facet(AttributesFacet.class);
  }

  private String getAttribute(final String repositoryName, String key) {
    NestedAttributesMap attributes = getAttributesFacet(repositoryName).getAttributes();
    return attributes.child("firewall").get(key, String.class);
  }

  /**
   * A null value removes the key and any other value overwrites it. Every key is written under the
   * "firewall" child in one modification.
   */
  private void saveAttributes(String repositoryName, Map<String, String> attributeChanges) {
    getAttributesFacet(repositoryName).modifyAttributes(attributes -> {
      for (Map.Entry<String, String> attribute : attributeChanges.entrySet()) {
        if (attribute.getValue() == null) {
          attributes.child("firewall").remove(attribute.getKey());
        }
        else {
          attributes.child("firewall").set(attribute.getKey(), attribute.getValue());
        }
      }
    });
  }

  @Subscribe
  public void onRepositoryMetadataUpdatedEvent(RepositoryMetadataUpdatedEvent event) {
    // Evicts the entry so the next read loads the stored enable time again.
    quarantineEnabledCache.remove(event.getRepository().getName());
  }
}
