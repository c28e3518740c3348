/*
 * Drives firewall audit and quarantine for the one repository named in its configuration.
 * Lifecycle callbacks write audit and quarantine flags to repository attribute storage and push
 * repository-level transactions onto that repository's transaction queue. While active, the
 * instance is registered on the event bus. Asset create, update and delete events for the
 * repository then become component evaluate or remove transactions, and a firewall activation
 * event marks it registered with IQ and resumes an earlier audit. Transactions only reach a queue
 * between onActivate, which sets it, and onPassivate, which clears it. Storage writes and
 * transactions are skipped whenever EventHelper.isReplicating() is true.
 */
package com.telralix.nexus.clm.internal.capability;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;
import com.google.common.hash.HashCode;
import com.telralix.nexus.clm.FirewallAuditCapabilityConfiguration;
import com.telralix.nexus.clm.internal.AssetUtil;
import com.telralix.nexus.clm.internal.FirewallFeature;
import com.telralix.nexus.clm.internal.FirewallTaskManager;
import com.telralix.nexus.clm.internal.FirewallTransaction;
import com.telralix.nexus.clm.internal.FirewallTransactionQueue;
import com.telralix.nexus.clm.internal.FirewallTransactionQueueRegistry;
import com.telralix.nexus.clm.internal.IQErrorManager;
import com.telralix.nexus.clm.internal.IsAssetAuditable;
import com.telralix.nexus.clm.internal.QuarantineStatusUtil;
import com.telralix.nexus.clm.internal.RepositoryAttributeStorage;
import com.telralix.nexus.clm.internal.RepositoryFirewallActivationEvent;
import com.telralix.nexus.clm.internal.UnquarantinedComponentsUpdater;
import com.telralix.nexus.licensing.ext.capability.LicensingConditions;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.nexus.capability.CapabilitySupport;
import org.sonatype.nexus.capability.Condition;
import org.sonatype.nexus.capability.condition.NexusConditions;
import org.sonatype.nexus.common.entity.EntityHelper;
import org.sonatype.nexus.common.entity.EntityId;
import org.sonatype.nexus.common.event.EventHelper;
import org.sonatype.nexus.common.event.EventManager;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.common.template.TemplateParameters;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.capability.RepositoryConditions;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.AssetCreatedEvent;
import org.sonatype.nexus.repository.storage.AssetDeletedEvent;
import org.sonatype.nexus.repository.storage.AssetEvent;
import org.sonatype.nexus.repository.storage.AssetUpdatedEvent;
import org.sonatype.nexus.repository.storage.StorageFacet;
import org.sonatype.nexus.repository.storage.StorageTx;
import org.sonatype.nexus.transaction.UnitOfWork;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.telralix.nexus.clm.internal.FirewallTransaction.newComponentTransaction;
import static com.telralix.nexus.clm.internal.FirewallTransaction.newRepositoryTransaction;
import static com.telralix.nexus.clm.internal.FirewallTransactionType.DISABLE_QUARANTINE;
import static com.telralix.nexus.clm.internal.FirewallTransactionType.DISABLE_REPOSITORY;
import static com.telralix.nexus.clm.internal.FirewallTransactionType.ENABLE_QUARANTINE;
import static com.telralix.nexus.clm.internal.FirewallTransactionType.ENABLE_REPOSITORY;
import static com.telralix.nexus.clm.internal.FirewallTransactionType.EVALUATE_COMPONENT;
import static com.telralix.nexus.clm.internal.FirewallTransactionType.REMOVE_COMPONENT;
import static org.sonatype.nexus.repository.transaction.TransactionalStoreMetadata.operation;

/**
 * Firewall audit capability
 */
@Named(FirewallAuditCapabilityDescriptor.TYPE_ID)
public class FirewallAuditCapability
    extends CapabilitySupport<FirewallAuditCapabilityConfiguration>
{

  private final RepositoryManager repositoryManager;

  private final FirewallTaskManager firewallTaskManager;

  private final Condition nexusActiveCondition;

  private final RepositoryConditions repositoryConditions;

  private final LicensingConditions licensingConditions;

  private final RepositoryAttributeStorage repositoryAttributeStorage;

  private final UnquarantinedComponentsUpdater unquarantinedComponentsUpdater;

  private final IQErrorManager errorManager;

  private final FirewallTransactionQueueRegistry transactionQueueRegistry;

  /**
   * Set in onActivate and nulled in onPassivate; volatile so that event threads see the change
   * promptly.
   */
  private volatile FirewallTransactionQueue transactionQueue;

  private final EventManager eventManager;

  private final IsAssetAuditable isAssetAuditable;

  /**
   * Becomes true on a firewall activation event for this repository and is reset on passivation;
   * renderStatus uses it to decide whether to show the registering or error message.
   */
  private volatile boolean registeredWithIqServer;

  private final FirewallFeature firewallFeature;

  /**
   * Repository name at the last activation; onUpdate compares it with the new config to detect a
   * rename.
   */
  private String currentRepositoryName;

  @SuppressWarnings("squid:S00107")
  @Inject
  public FirewallAuditCapability(final RepositoryManager repositoryManager,
                                 final EventManager eventManager,
                                 final FirewallTaskManager firewallTaskManager,
                                 final RepositoryAttributeStorage repositoryAttributeStorage,
                                 final UnquarantinedComponentsUpdater unquarantinedComponentsUpdater,
                                 final FirewallTransactionQueueRegistry transactionQueueRegistry,
                                 final FirewallFeature firewallFeature,
                                 final IQErrorManager errorManager,
                                 final IsAssetAuditable isAssetAuditable,
                                 final NexusConditions nexusConditions,
                                 final RepositoryConditions repositoryConditions,
                                 final LicensingConditions licensingConditions)
  {
    this.repositoryManager = checkNotNull(repositoryManager);
    this.eventManager = checkNotNull(eventManager);
    this.isAssetAuditable = checkNotNull(isAssetAuditable);
    this.firewallTaskManager = checkNotNull(firewallTaskManager);
    this.repositoryConditions = checkNotNull(repositoryConditions);
    this.repositoryAttributeStorage = checkNotNull(repositoryAttributeStorage);
    this.unquarantinedComponentsUpdater = checkNotNull(unquarantinedComponentsUpdater);
    this.errorManager = checkNotNull(errorManager);
    this.transactionQueueRegistry = checkNotNull(transactionQueueRegistry);
    this.firewallFeature = checkNotNull(firewallFeature);
    checkNotNull(nexusConditions);
    // Kept so that onPassivate can tell whether Nexus itself is still active when the capability
    // goes passive.
    this.nexusActiveCondition = nexusConditions.active();
    this.licensingConditions = checkNotNull(licensingConditions);
  }

  @Override
  protected FirewallAuditCapabilityConfiguration createConfig(final Map<String, String> properties) {
    return new FirewallAuditCapabilityConfiguration(properties);
  }

  @Override
  protected void onCreate(final FirewallAuditCapabilityConfiguration config) throws Exception {
    // A new capability starts with audit stored as disabled; onActivate switches it on once the
    // activation condition holds.
    super.onCreate(config);
    String repositoryName = config.getRepositoryName();
    log.debug("Create auditing capability on repository: {}", repositoryName);
    if (!EventHelper.isReplicating()) {
      repositoryAttributeStorage.setAuditEnabled(repositoryName, false);
    }
  }

  @Override
  protected void onActivate(final FirewallAuditCapabilityConfiguration config) throws Exception {
    String repositoryName = config.getRepositoryName();
    log.debug("Activate auditing capability on repository: {}", repositoryName);
    this.currentRepositoryName = repositoryName;
    transactionQueue = transactionQueueRegistry.getQueue(repositoryName);
    // From here on, asset events for the configured repository reach the subscriber methods below.
    eventManager.register(this);
    // For a replicated call, storage and queue are left untouched; setQuarantine applies the same
    // check on its own.
    if (!EventHelper.isReplicating()) {
      repositoryAttributeStorage.setAuditEnabled(repositoryName, true);
      FirewallTransaction firewallTransaction = newRepositoryTransaction(ENABLE_REPOSITORY);
      enqueueTransaction(firewallTransaction);
    }
    // Runs after the queue is set, so a local activation queues the quarantine transaction behind
    // ENABLE_REPOSITORY.
    setQuarantine(config);
  }

  @Override
  protected void onPassivate(final FirewallAuditCapabilityConfiguration config) throws Exception {
    // Unregisters first, so that no new asset events enqueue while the repository is being
    // disabled.
    unregisterEventManager();
    String repositoryName = config.getRepositoryName();
    log.debug("Deactivating auditing capability on repository: {}, Nexus Active: {}", repositoryName,
        nexusActiveCondition.isSatisfied());
    // If Nexus is no longer active, the stored audit flag is left as it is and no
    // DISABLE_REPOSITORY is queued.
    if (!EventHelper.isReplicating() && nexusActiveCondition.isSatisfied()) {
      repositoryAttributeStorage.setAuditEnabled(repositoryName, false);
      FirewallTransaction transaction = newRepositoryTransaction(DISABLE_REPOSITORY);
      enqueueTransaction(transaction);
    }

    // Stops this repository's audit tasks, then drops the queue so that any later
    // enqueueTransaction call does nothing.
    firewallTaskManager.shutdown(repositoryName);
    transactionQueue = null;
    registeredWithIqServer = false;
  }

  @Override
  protected void onUpdate(final FirewallAuditCapabilityConfiguration config) throws Exception {
    // Nothing is applied here while the capability is inactive.
    if (!context().isActive()) {
      return;
    }

    // With the same repository, only the quarantine setting is re-applied. A rename passivates the
    // old repository, using a copy of the new config carrying the old name, and then activates the
    // new one. For example, renaming repo-a to repo-b disables audit on repo-a, shuts down its
    // tasks, and then enables repo-b with repo-b's queue.
    if (currentRepositoryName.equals(config.getRepositoryName())) {
      super.onUpdate(config);
      setQuarantine(config);
    }
    else {
      //Repository name has been changed.
      onPassivate(new FirewallAuditCapabilityConfiguration(config.asMap()).withRepositoryName(currentRepositoryName));
      super.onUpdate(config);
      onActivate(config);
    }
  }

  private void unregisterEventManager() {
    try {
      // Throws IllegalArgumentException when this object is not registered, for example when
      // onRemove follows an onPassivate that already unregistered it.
      eventManager.unregister(this);
    }
    catch (IllegalArgumentException e) {
      // ignore: not registered
    }
  }

  private void enqueueTransaction(final FirewallTransaction transaction) {
    // The field is read once into a local because onPassivate can null it between the check and
    // the add.
    FirewallTransactionQueue queue = transactionQueue;
    // the queue is unset while the capability is passive
    if (queue != null) {
      queue.add(transaction);
    }
  }

  /**
   * Stores the quarantine flag and queues ENABLE_QUARANTINE or DISABLE_QUARANTINE. The change is
   * logged even when replicating, but only a non-replicated call writes or queues anything.
   */
  private void setQuarantine(final FirewallAuditCapabilityConfiguration config) {
    String repositoryName = config.getRepositoryName();
    boolean quarantineEnabled = config.isQuarantineEnabled();
    log.info("Quarantine {} on repository: {}", quarantineEnabled ? "enabled" : "disabled", repositoryName);
    if (!EventHelper.isReplicating()) {
      repositoryAttributeStorage.setQuarantineEnabled(repositoryName, quarantineEnabled);
      FirewallTransaction quarantineTransaction = newRepositoryTransaction(
          quarantineEnabled ? ENABLE_QUARANTINE : DISABLE_QUARANTINE);
      enqueueTransaction(quarantineTransaction);
    }
  }

  @Override
  protected void onRemove(final FirewallAuditCapabilityConfiguration config) throws Exception {
    unregisterEventManager();
    // Clears the repository's stored attributes, unless the removal is replicated.
    if (!EventHelper.isReplicating()) {
      String repositoryName = config.getRepositoryName();
      repositoryAttributeStorage.clearAttributes(repositoryName);
    }
  }

  /**
   * Event filter: true only for non-replicated events whose repository name equals the configured
   * one.
   */
  private boolean isNonReplicatedEventForThisRepository(String repositoryName) {
    if (!EventHelper.isReplicating() &&
        repositoryName.equals(getConfig().getRepositoryName())) {
      return true;
    }

    return false;
  }

  @Subscribe
  @AllowConcurrentEvents
  public void onFirewallActivation(final RepositoryFirewallActivationEvent event) {
    if (!isNonReplicatedEventForThisRepository(event.getRepository().getName())) {
      return;
    }

    // Set before any resume, so that renderStatus moves past the registering message and shows the
    // running or active state.
    registeredWithIqServer = true;
    String repositoryName = event.getRepository().getName();
    // If we have a timestamp, then we were previously active and need to resume the audit
    String timestamp = repositoryAttributeStorage.getAuditTimestamp(repositoryName);
    if (timestamp != null) {
      firewallTaskManager.startAudit(repositoryName, timestamp);
    }
  }

  @Subscribe
  @AllowConcurrentEvents
  public void onAssetCreated(final AssetCreatedEvent event) {
    // Only auditable assets in this repository are handled; each creation stamps an audit
    // timestamp and queues EVALUATE_COMPONENT.
    if (!isNonReplicatedEventForThisRepository(event.getRepositoryName()) ||
          !isAssetAuditable.test(event.getAsset())) {
      return;
    }
    evaluate(event, "Created");
  }

  @Subscribe
  @AllowConcurrentEvents
  public void onAssetUpdated(final AssetUpdatedEvent event) {
    if (!isNonReplicatedEventForThisRepository(event.getRepositoryName()) ||
          !isAssetAuditable.test(event.getAsset())) {
      return;
    }
    final Asset asset = event.getAsset();
    final HashCode evaluatedHash = AssetUtil.getEvaluatedHash(asset);
    // Re-evaluates only when content changed, meaning there is no evaluated hash yet or it differs
    // from the current SHA-1. An equal hash leaves the stored verdict in place and queues nothing.
    if (evaluatedHash == null || !evaluatedHash.equals(asset.getChecksum(HashAlgorithm.SHA1))) {
      // Clears the old verdict of the stored asset first so the changed content is not served under a
      // stale quarantine status.
      Repository repository = checkNotNull(repositoryManager.get(event.getRepositoryName()),
          "repository not found: " + event.getRepositoryName());
      // The clearing runs in its own transaction, separate from the one that evaluate opens to
      // stamp the audit time.
      operation.withDb(repository.facet(StorageFacet.class).txSupplier()).run(() -> {
        StorageTx tx = UnitOfWork.currentTx();
        // Reloads the asset inside this transaction and saves that stored copy, not the event's
        // copy.
        Asset stored = tx.findAsset(EntityHelper.id(asset), tx.findBucket(repository));
        QuarantineStatusUtil.clearQuarantineStatus(stored);
        tx.saveAsset(stored);
      });
      evaluate(repository, EntityHelper.id(asset), "Updated");
    }
  }

  private void evaluate(final AssetEvent event, final String reason) {
    // Fails with a NullPointerException naming the repository if the manager no longer knows it.
    Repository repository = checkNotNull(repositoryManager.get(event.getRepositoryName()),
        "repository not found: " + event.getRepositoryName());
    evaluate(repository, EntityHelper.id(event.getAsset()), reason);
  }

  /**
   * Stamps the asset's audit time in storage and queues EVALUATE_COMPONENT keyed by the asset
   * name; the transaction is dropped while the capability is passive.
   */
  public void evaluate(final Repository repository, final EntityId assetId, final String reason) {
    Asset asset = setAuditTimestamp(repository, assetId);
    log.debug("{} component {}:{}", reason, repository.getName(), asset.name());
    FirewallTransaction transaction = newComponentTransaction(asset.name(), EVALUATE_COMPONENT);
    enqueueTransaction(transaction);
  }

  @Subscribe
  @AllowConcurrentEvents
  public void onAssetDeleted(final AssetDeletedEvent event) {
    if (!isNonReplicatedEventForThisRepository(event.getRepositoryName())) {
      return;
    }
    Asset asset = event.getAsset();
    // Deletions only queue REMOVE_COMPONENT, without opening a storage transaction.
    if (isAssetAuditable.test(asset)) {
      log.debug("Removing component {}:{}", event.getRepositoryName(), asset.name());
      FirewallTransaction transaction = newComponentTransaction(asset.name(), REMOVE_COMPONENT);
      enqueueTransaction(transaction);
    }
  }

  @VisibleForTesting
  Asset setAuditTimestamp(final Repository repository, final EntityId assetId) {
    // Loads the asset in a new storage transaction, sets its audit timestamp to the current
    // wall-clock milliseconds and saves it. The updated asset is returned for its name.
    return operation.withDb(repository.facet(StorageFacet.class).txSupplier()).call(() -> {
      StorageTx tx = UnitOfWork.currentTx();
      Asset asset = tx.findAsset(assetId, tx.findBucket(repository));
      AssetUtil.setAuditTimestamp(asset, System.currentTimeMillis());
      tx.saveAsset(asset);
      return asset;
    });
  }

  public Condition activationCondition() {
    // Both must hold: the firewall licence is valid and the configured repository is online. The
    // supplier yields null while there is no configuration.
    return conditions().logical().and(
        licensingConditions.licenseIsValid(firewallFeature),
        repositoryConditions.repositoryIsOnline(() -> isConfigured() ?
            getConfig().getRepositoryName() : null)
    );
  }

  public Condition validityCondition() {
    // Valid only while the configured repository exists; the name is read lazily through the
    // supplier, so it follows configuration changes.
    return repositoryConditions.repositoryExists(
        () -> isConfigured() ? getConfig().getRepositoryName() : null);
  }

  @Override
  protected String renderDescription() {
    String repositoryName = getConfig().getRepositoryName();

    TemplateParameters model = new TemplateParameters();
    // The repository name goes into the model whether or not the repository exists; a missing
    // repository is only logged at debug level.
    Repository repo = repositoryManager.get(repositoryName);
    if (repo != null) {
      model.set("repository", repositoryName);
    }
    else {
      log.debug("unable to render description properly: {} repository not found", repositoryName);
      model.set("repository", repositoryName);
    }

    updateTemplateModelForIqServerMismatch(model, repositoryName);

    return render("firewall.audit-description.vm", model);
  }

  @Override
  protected String renderStatus() throws Exception {
    // Status order: disabled, audit running, not yet registered (showing any stored IQ error),
    // then active. For example, with audit enabled, no audit running, not registered and no error,
    // the status reads "Registering with IQ Server...".
    if (!context().isActive()) {
      return null;
    }

    try {
      TemplateParameters model;
      String repositoryName = getConfig().getRepositoryName();
      boolean enabled = repositoryAttributeStorage.getAuditEnabled(repositoryName);

      if (!enabled) {
        model = getMessageModel("Audit is currently disabled.");
      }
      else if (firewallTaskManager.isAuditRunning(repositoryName)) {
        model = getMessageModel("Audit is currently running against the repository.");
      }
      else if (!registeredWithIqServer) {
        String error = errorManager.getErrorMessage(repositoryName);
        model = getMessageModel(error != null ? error : "Registering with IQ Server...");
      }
      else {
        model = getMessageModel("Audit is active for the repository.");
        updateTemplateModelForIqServerMismatch(model, repositoryName);
      }

      return render("firewall.audit-status.vm", model);
    }
    catch (Exception e) {
      // Any failure while reading state renders a failure view instead of propagating.
      return renderFailure(e);
    }
  }

  private TemplateParameters getMessageModel(final String message) {
    return new TemplateParameters().set("message", message);
  }

  private void updateTemplateModelForIqServerMismatch(final TemplateParameters model, final String repositoryName) {
    // Adds the version-mismatch flag only when a quarantine-enabled time is stored for the
    // repository.
    if (repositoryAttributeStorage.getQuarantineEnabledTime(repositoryName) != null) {
      model.set("iqServerMismatch", unquarantinedComponentsUpdater.isIQServerVersionMismatchDetected());
    }
  }

  @VisibleForTesting
  String getCurrentRepositoryName() {
    return currentRepositoryName;
  }
}
