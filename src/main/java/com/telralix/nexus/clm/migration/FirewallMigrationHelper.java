package com.telralix.nexus.clm.migration;

import java.io.IOException;
import java.util.Map;

import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.storage.Asset;

/**
 * Provides helpers for firewall migration.
 */
public interface FirewallMigrationHelper
{
  /**
   * The state of the clone process for a given repository.
   */
  enum State
  {
    /**
     * Clone is still in progress; callers polling getRepositoryCloneState keep waiting while this
     * is returned.
     */
    RUNNING,
    /**
     * Terminal state: the history has been cloned and the clone will not change further.
     */
    COMPLETED,
    /**
     * Terminal state reported when the clone stopped without finishing; callers should not expect
     * it to move to COMPLETED.
     */
    FAILED
  }

  /**
   * Checks whether a connection to Firewall can be established.
   */
  void verifyConnection() throws IOException;

  /**
   * Clones Firewall repository history to Repository Firewall.
   *
   * @param repository the repository whose Firewall history should be cloned
   */
  void cloneRepositoryHistory(Repository repository) throws IOException;

  /**
   * Retrieves the clone state for the given repository.
   *
   * @param repository the repository to get clone state for
   * @return the state of the clone process (running, completed, failed)
   */
  State getRepositoryCloneState(Repository repository) throws IOException;

  /**
   * Determines whether Audit is enabled for the given repository.
   *
   * @param repository the repository to check Audit status for
   * @return true if Audit is enabled on the source repository
   */
  boolean isAuditEnabled(Repository repository);

  /**
   * Determines whether Audit should be enabled for the given repository attribute map.
   *
   * @param attributes the repository attributes
   * @return true if Audit should be enabled on the source repository
   */
  boolean shouldAuditBeEnabled(Map<String, Object> attributes);

  /**
   * Ingests repository attributes.
   *
   * @param format the repository format
   * @param database the persisted repository attributes
   * @param overlay the pre-existing repository attributes that should be merged into `database`
   */
  void ingestRepositoryAttributes(String format, NestedAttributesMap database, Map<String, Object> overlay);

  /**
   * Ingests asset attributes.
   *
   * @param asset A component's asset
   * @param source the attribute map from the Firewall history for that asset
   */
  void ingestAssetAttributes(Asset asset, Map<String, Object> source);

  /**
   * Creates a Firewall capability for the given repository.
   *
   * @param repository the repository to create Firewall capability for
   * @param configuration the pre-existing Firewall configuration for that repository
   */
  void createFirewallCapability(Repository repository, Map<String, Object> configuration);

  /**
   * Enable the Firewall capability for the given repository.
   *
   * @param repository the repository to enable the Firewall capability for
   */
  void activateFirewallCapability(Repository repository);

  /**
   * Get the Firewall audit time stamp attribute.
   *
   * @return The name of the Firewall audit time stamp attribute
   */
  String getFirewallAuditTimestampAssetAttribute();
}
