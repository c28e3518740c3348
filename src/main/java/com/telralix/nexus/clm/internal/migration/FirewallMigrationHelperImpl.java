/*
 * Moves a repository's firewall audit and quarantine data from a Nexus 2 instance into this
 * deployment. ingestRepositoryAttributes stores the Nexus 2 ids under the repository's "firewall"
 * attributes child, and cloneRepositoryHistory later reads them back through AttributesFacet, so
 * ingestion must run first. getRepositoryCloneState then polls the server-side history copy under
 * the same key pair: this deployment's id and the repository name. createFirewallCapability
 * registers a disabled audit capability; activateFirewallCapability enables it and queues every
 * auditable asset that has no audit timestamp for evaluation.
 */
package com.telralix.nexus.clm.internal.migration;

import com.google.common.annotations.VisibleForTesting;
import com.telralix.clm.dto.model.repository.migration.MigrationState;
import com.telralix.insight.rm.rest.RestClientConfiguration;
import com.telralix.nexus.clm.ClmConnector;
import com.telralix.nexus.clm.FirewallAuditCapabilityConfiguration;
import com.telralix.nexus.clm.internal.AssetUtil;
import com.telralix.nexus.clm.internal.IsAssetAuditable;
import com.telralix.nexus.clm.internal.QuarantineStatus;
import com.telralix.nexus.clm.internal.QuarantineStatusUtil;
import com.telralix.nexus.clm.internal.RepositoryAttributeStorage;
import com.telralix.nexus.clm.internal.RestClientProvider;
import com.telralix.nexus.clm.internal.capability.FirewallAuditCapability;
import com.telralix.nexus.clm.internal.capability.FirewallAuditCapabilityDescriptor;
import com.telralix.nexus.clm.migration.FirewallMigrationHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.capability.CapabilityReference;
import org.sonatype.nexus.capability.CapabilityReferenceFilterBuilder;
import org.sonatype.nexus.capability.CapabilityRegistry;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.common.entity.EntityId;
import org.sonatype.nexus.common.node.DeploymentAccess;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.attributes.AttributesFacet;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.StorageFacet;
import org.sonatype.nexus.repository.storage.StorageTx;
import org.sonatype.nexus.transaction.UnitOfWork;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.sonatype.nexus.common.entity.EntityHelper.id;
import static org.sonatype.nexus.transaction.Transactional.operation;

@Named
@Singleton
public class FirewallMigrationHelperImpl
    extends ComponentSupport
    implements FirewallMigrationHelper
{
  /**
   * Each NX2_* key names a value in the incoming Nexus 2 attribute map and also names that value
   * when it is stored under the "firewall" child.
   */
  @VisibleForTesting
  static final String NX2_INSTANCE_ID = "nx2InstanceId";

  @VisibleForTesting
  static final String NX2_REPOSITORY_ID = "nx2RepositoryId";

  /**
   * These dotted keys only name entries in incoming maps; ingestRepositoryAttributes stores the
   * matching values under camel-case names such as "auditTimestamp".
   */
  @VisibleForTesting
  static final String AUDIT_ENABLED = "audit.enabled";

  @VisibleForTesting
  static final String AUDIT_TIMESTAMP = "audit.timestamp";

  @VisibleForTesting
  static final String QUARANTINE_ENABLED_TIMESTAMP = "quarantine.enabled.timestamp";

  @VisibleForTesting
  static final String QUARANTINE_LASTUPDATE_TIMESTAMP = "quarantine.lastupdate.timestamp";

  @VisibleForTesting
  static final String QUARANTINE_STATUS = "quarantine.status";

  /**
   * Its id names this deployment as the migration target and as half of the key used when polling
   * migration state.
   */
  private final DeploymentAccess deploymentAccess;

  private final CapabilityRegistry capabilityRegistry;

  private final RestClientProvider restClientProvider;

  private final ClmConnector clmConnector;

  private final RepositoryAttributeStorage repositoryAttributeStorage;

  private final IsAssetAuditable isAssetAuditable;

  private final QuarantineStatusUtil quarantineStatusUtil;

  @Inject
  public FirewallMigrationHelperImpl(final DeploymentAccess deploymentAccess,
                                     final CapabilityRegistry capabilityRegistry,
                                     final RestClientProvider restClientProvider,
                                     final ClmConnector clmConnector,
                                     final RepositoryAttributeStorage repositoryAttributeStorage,
                                     final IsAssetAuditable isAssetAuditable,
                                     final QuarantineStatusUtil quarantineStatusUtil)
  {
    // Each dependency is checked here, so a missing binding fails at construction rather than
    // partway through a migration.
    this.deploymentAccess = checkNotNull(deploymentAccess);
    this.capabilityRegistry = checkNotNull(capabilityRegistry);
    this.restClientProvider = checkNotNull(restClientProvider);
    this.clmConnector = checkNotNull(clmConnector);
    this.repositoryAttributeStorage = checkNotNull(repositoryAttributeStorage);
    this.isAssetAuditable = checkNotNull(isAssetAuditable);
    this.quarantineStatusUtil = checkNotNull(quarantineStatusUtil);
  }

  @Override
  public void verifyConnection() throws IOException {
    // Read before the try so the server URL is available for the wrapped error message.
    RestClientConfiguration restConfig = clmConnector.getRestConfiguration();

    try {
      // Both this validation and the ignore-pattern refresh below can throw IOException, and each
      // is rethrown with the server URL added, e.g. "Cannot contact IQ Server at <url>: <cause
      // message>".
      restClientProvider.getBaseClient().validateConfiguration();

      // Make sure we have an updated copy of the ignore patterns.
      this.isAssetAuditable.updateIgnorePatterns();
    }
    catch (IOException e) {
      throw new IOException("Cannot contact IQ Server at "+ restConfig.getServerUrl() + ": " + e.getMessage(), e);
    }
  }

  @Override
  public void cloneRepositoryHistory(final Repository repository) throws IOException {
    final NestedAttributesMap firewallAttributes =
        repository.facet(AttributesFacet.class).getAttributes().child("firewall");

    // require throws if either id was never ingested, so the remote migration is not started for a
    // repository that lacks them.
    final String nexus2ManagerId = firewallAttributes.require(NX2_INSTANCE_ID, String.class);
    final String nexus2RepositoryId = firewallAttributes.require(NX2_REPOSITORY_ID, String.class);

    // Arguments are the Nexus 2 manager id, the Nexus 2 repository id, this deployment's id and
    // the local repository name, in that order.
    restClientProvider.getFirewallMigrationClient().migrateRepositoryHistory(
        nexus2ManagerId,
        nexus2RepositoryId,
        deploymentAccess.getId(),
        repository.getName()
    );
  }

  @Override
  public FirewallMigrationHelper.State getRepositoryCloneState(final Repository repository) throws IOException {
    // Uses the same deployment id and repository name as cloneRepositoryHistory, so it reports on
    // that request.
    final MigrationState state = restClientProvider.getFirewallMigrationClient()
        .getRepositoryMigrationState(deploymentAccess.getId(), repository.getName())
        .getState();

    switch (state) {
      case RUNNING:
        return State.RUNNING;
      case COMPLETED:
        return State.COMPLETED;
      case FAILED:
        return State.FAILED;
    }

    // Reached for any state outside the three mapped ones; a null state would instead throw
    // NullPointerException at the switch.
    throw new IllegalStateException("Unexpected MigrationState: " + state);
  }

  @Override
  public boolean isAuditEnabled(Repository repository) {
    // Looks the flag up in repository attribute storage by name, not in the ingested "firewall"
    // attributes.
    return repositoryAttributeStorage.getAuditEnabled(repository.getName());
  }

  @Override
  public boolean shouldAuditBeEnabled(Map<String, Object> attributes) {
    // A missing key gives false, and {"audit.enabled": true} gives true; a present but null value
    // fails when unboxed, and a non-Boolean value fails the cast.
    if (attributes.containsKey(AUDIT_ENABLED) && (boolean) attributes.get(AUDIT_ENABLED)) {
      return true;
    }
    return false;
  }

  @Override
  public void ingestRepositoryAttributes(
      final String repositoryName,
      final NestedAttributesMap repositoryAttributes,
      final Map<String, Object> attributes
  ) {
    // Fields are filled only when "audit.enabled" is present, and then both Nexus 2 ids must be
    // non-null; otherwise audit stays false and nothing is written.
    FirewallRepositoryAttributes firewallRepositoryAttributes = new FirewallRepositoryAttributes(attributes);
    if (firewallRepositoryAttributes.isAuditEnabled()) {
      NestedAttributesMap firewallAttributes = repositoryAttributes.child("firewall");
      firewallAttributes.set(NX2_INSTANCE_ID, firewallRepositoryAttributes.getRepositoryManagerId());
      firewallAttributes.set(NX2_REPOSITORY_ID, firewallRepositoryAttributes.getRepositoryId());
      // Stored as the string "true", because this branch only runs when audit is enabled.
      firewallAttributes.set("auditEnabled", Boolean.toString(firewallRepositoryAttributes.isAuditEnabled()));
      firewallAttributes.set("auditTimestamp", firewallRepositoryAttributes.getAuditTimestamp());
      firewallAttributes.set("quarantineEnabledTimestamp", firewallRepositoryAttributes.getQuarantineEnabledTimestamp());
      firewallAttributes.set("quarantineLastUpdateTimestamp", firewallRepositoryAttributes.getQuarantineLastUpdateTimestamp());
    }
  }

  @Override
  public void ingestAssetAttributes(final Asset asset, final Map<String, Object> attributes)
  {
    // Attributes for assets that fail the auditable test are dropped.
    if (isAssetAuditable.test(asset)) {
      if (attributes.containsKey(AUDIT_TIMESTAMP)) {
        // The value must be a decimal String, e.g. "1500" becomes 1500L; any other text throws
        // NumberFormatException.
        long timestamp = Long.parseLong((String) attributes.get(AUDIT_TIMESTAMP));
        AssetUtil.setAuditTimestamp(asset, timestamp);
      }

      if (attributes.containsKey(QUARANTINE_STATUS)) {
        // The string must match a QuarantineStatus constant name exactly, or valueOf throws
        // IllegalArgumentException.
        quarantineStatusUtil.setQuarantineStatus(asset, QuarantineStatus.valueOf((String) attributes.get(QUARANTINE_STATUS)));
      }
    }
  }

  @Override
  public void createFirewallCapability(final Repository repository, final Map<String, Object> attributes) {
    FirewallRepositoryAttributes firewallRepositoryAttributes = new FirewallRepositoryAttributes(attributes);
    if (firewallRepositoryAttributes.isAuditEnabled()) {
      // Quarantine is switched on only when a quarantine-enabled timestamp was migrated.
      FirewallAuditCapabilityConfiguration configuration = new FirewallAuditCapabilityConfiguration()
          .withRepositoryName(repository.getName())
          .withQuarantineEnabled(firewallRepositoryAttributes.getQuarantineEnabledTimestamp() != null);

      // The capability is added disabled and stays inactive until activateFirewallCapability runs;
      // its notes read e.g. "Migrated from <managerId>:<repositoryId>".
      capabilityRegistry.add(
          FirewallAuditCapabilityDescriptor.TYPE,
          false,
          "Migrated from " + firewallRepositoryAttributes.getRepositoryManagerId() +
              ":" + firewallRepositoryAttributes.getRepositoryId(),
          configuration.asMap()
      );
    }
  }

  @Override
  public void activateFirewallCapability(final Repository repository) {
    // Gated on attribute storage, so repositories not marked there are skipped silently.
    if (isAuditEnabled(repository)) {
      Collection<? extends CapabilityReference> references =
          capabilityRegistry.get(CapabilityReferenceFilterBuilder.capabilities()
              .withType(FirewallAuditCapabilityDescriptor.TYPE)
              .withProperty("repository", repository.getName())
          );

      // An audited repository with no matching capability means creation did not happen first, so
      // the call fails here.
      if (references.isEmpty()) {
        throw new IllegalStateException(
            "No " + FirewallAuditCapabilityDescriptor.TYPE + " capability found for repository " +
                repository.getName());
      }
      else {
        // Enable the capability.
        log.info("Activating IQ: Audit and Quarantine for repository {}.", repository.getName());
        // When several capabilities match, only the first one from the iterator is enabled and
        // used.
        CapabilityReference capabilityReference = references.iterator().next();
        // Enabled before scanning so the evaluations below go through an active capability.
        capabilityRegistry.enable(capabilityReference.context().id());

        // Scan repository for assets that haven't been audited yet.
        evaluateUnevaluatedComponents(
            repository,
            capabilityReference.capabilityAs(FirewallAuditCapability.class)
        );
      }
    }
  }

  /**
   * Asset ids are collected inside a storage transaction, and the evaluation requests are made
   * after it ends.
   */
  private void evaluateUnevaluatedComponents(
      final Repository repository,
      final FirewallAuditCapability capability
  ) {
    Collection<EntityId> assetIds = new ArrayList<>();

    // The browse runs inside the transaction that operation.withDb opens; evaluations happen after
    // run returns, so they do not take place inside it.
    operation.withDb(repository.facet(StorageFacet.class).txSupplier())
        .run(() -> {
          StorageTx tx = UnitOfWork.currentTx();

          for (Asset asset : tx.browseAssets(tx.findBucket(repository))) {
            // Assets that already have an audit timestamp, such as those set by
            // ingestAssetAttributes, are skipped so migrated audits are not repeated.
            if (isAssetAuditable.test(asset) &&
                !AssetUtil.hasAuditTimestamp(asset)) {
              assetIds.add(id(asset));
            }
          }
        });

    log.debug("Scheduling {} components for IQ evaluation", assetIds.size());

    for (EntityId assetId : assetIds) {
      // Each asset is evaluated once with the reason "Migrated".
      capability.evaluate(repository, assetId, "Migrated");
    }
  }

  @Override
  public String getFirewallAuditTimestampAssetAttribute() {
    // Produces "firewall.audit.timestamp", the attribute path of an asset's audit timestamp.
    return String.join(".", "firewall", AUDIT_TIMESTAMP);
  }
}
