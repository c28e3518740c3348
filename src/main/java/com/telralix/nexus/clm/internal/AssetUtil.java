package com.telralix.nexus.clm.internal;

import com.google.common.hash.HashCode;

import javax.annotation.Nullable;

import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.repository.storage.Asset;

import static com.telralix.nexus.clm.FirewallConfigurationAttributes.FIREWALL_CHILD_ATTRIBUTE_KEY;
import static com.telralix.nexus.clm.internal.RepositoryAttributeStorage.REPOSITORY_AUDIT_ASSET_TIMESTAMP_KEY;

/**
 * Reads and writes the firewall attributes of an asset. Changes are made in memory only; the caller
 * saves the asset in its own storage transaction.
 */
public final class AssetUtil
{
  /**
   * Key inside the firewall child map; its value is the SHA-1, as hex text, of the content IQ
   * Server last evaluated.
   */
  static final String EVALUATED_HASH_KEY = "evaluatedHash";

  private AssetUtil() {
  }

  /**
   * Values set on the returned map change the asset's own attributes, which still have to be saved
   * by the caller.
   */
  public static NestedAttributesMap getFirewallAttributes(final Asset asset) {
    return asset.attributes().child(FIREWALL_CHILD_ATTRIBUTE_KEY);
  }

  /**
   * Stored as a String, the form the audit walker reads back.
   */
  public static void setAuditTimestamp(final Asset asset, final long timestamp) {
    getFirewallAttributes(asset).set(REPOSITORY_AUDIT_ASSET_TIMESTAMP_KEY, Long.toString(timestamp));
  }

  public static boolean hasAuditTimestamp(final Asset asset) {
    // Only presence counts here; the stored value is not parsed.
    return getFirewallAttributes(asset).get(REPOSITORY_AUDIT_ASSET_TIMESTAMP_KEY) != null;
  }

  /**
   * The SHA-1 of the content IQ Server last evaluated, or null if it was never evaluated.
   */
  @Nullable
  public static HashCode getEvaluatedHash(final Asset asset) {
    String hash = getFirewallAttributes(asset).get(EVALUATED_HASH_KEY, String.class);
    // HashCode.fromString throws IllegalArgumentException on text that is not hex of even length.
    return hash != null ? HashCode.fromString(hash) : null;
  }

  public static void setEvaluatedHash(final Asset asset, final HashCode hash) {
    // Written as lowercase hex, the form getEvaluatedHash parses back.
    getFirewallAttributes(asset).set(EVALUATED_HASH_KEY, hash.toString());
  }
}
