package com.telralix.nexus.clm.internal;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.NotFoundException;

import org.joda.time.DateTime;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.entity.EntityHelper;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.StorageFacet;
import org.sonatype.nexus.repository.storage.StorageTx;
import org.sonatype.nexus.transaction.Transactional;
import org.sonatype.nexus.transaction.UnitOfWork;

/**
 * Works out quarantine status from the repository's quarantine-enable time, the blob creation time
 * and the asset's firewall attribute.
 */
@Named
@Singleton
public class QuarantineStatusUtil
    extends ComponentSupport
{
  @VisibleForTesting
  public static final String QUARANTINED_STATUS = "quarantine-status";

  //Quarantine is enabled for all assets added >= 1s after quarantine has been enabled
  private static final int CLOCK_SYNCHRONIZATION_BUFFER_MILLIS = 1_000;

  private final RepositoryAttributeStorage repositoryAttributeStorage;

  @Inject
  public QuarantineStatusUtil(
      final RepositoryAttributeStorage repositoryAttributeStorage)
  {
    this.repositoryAttributeStorage = Preconditions.checkNotNull(repositoryAttributeStorage);
  }

  /**
   * Reloads the asset from storage so that quarantine information written by an asynchronous process is found,
   * and returns its up-to-date quarantine status. Throws {@link NotFoundException} if the asset has been deleted.
   */
  public QuarantineStatus reloadQuarantineStatus(final Repository repository,
                                                 final Asset asset)
  {
    log.trace("Reloading asset {}:{} to get its up-to-date quarantine status", repository.getName(), asset.name());

    // Looks the asset up again by id in a new transaction, because the Asset instance passed in
    // may hold stale attributes.
    final Asset reloadAsset = Transactional.operation.withDb(repository.facet(StorageFacet.class).txSupplier()).call(() -> {
      StorageTx tx = UnitOfWork.currentTx();
      Asset freshAsset = tx.findAsset(EntityHelper.id(asset), tx.findBucket(repository));
      if (freshAsset == null) {
        // in cases where a user deletes an asset while in quarantine, quarantine storage may still find the file
        // but when reloading, freshAsset will be null and cause several NPEs
        throw new NotFoundException(String.format("Asset %s has been deleted from %s", asset.name(), repository.getName()));
      }
      return freshAsset;
    });

    return getQuarantineStatus(repository, reloadAsset);
  }

  public QuarantineStatus getQuarantineStatus(final Repository repository, final Asset asset) {
    Long repositoryQuarantineEnabledTime = repositoryAttributeStorage.getQuarantineEnabledTime(repository.getName());
    log.trace("Quarantine Enable Time {}", repositoryQuarantineEnabledTime);
    //If quarantine is not enabled, always allow
    if (repositoryQuarantineEnabledTime == null) {
      return QuarantineStatus.ALLOW;
    }

    // requireBlob is expected to fail if the blob is missing, rather than returning null.
    DateTime assetCreated = Transactional.operation.withDb(repository.facet(StorageFacet.class).txSupplier()).call(() -> {
      StorageTx tx = UnitOfWork.currentTx();
      return tx.requireBlob(asset.blobRef()).getMetrics().getCreationTime();
    });

    //If the asset was uploaded before quarantine was enabled, always allow
    log.trace("Asset with path {} has Created Time {}, Quarantine Enable Time {}",
        asset.name(),
        assetCreated,
        repositoryQuarantineEnabledTime);
    // Assets created less than 1,000 ms after enabling are allowed. For example, with quarantine
    // enabled at 10,000 ms, an asset created at 10,999 ms is allowed and one created at 11,000 ms
    // is checked.
    if (assetCreated.isBefore(repositoryQuarantineEnabledTime + CLOCK_SYNCHRONIZATION_BUFFER_MILLIS)) {
      return QuarantineStatus.ALLOW;
    }

    //No status means the audit task has not yet requested an current evaluation (which should be happening soon)
    String quarantineStatusString = AssetUtil.getFirewallAttributes(asset).get(QUARANTINED_STATUS, String.class);
    if (quarantineStatusString == null) {
      return QuarantineStatus.PENDING;
    }

    // Throws IllegalArgumentException if the stored string is not a constant of QuarantineStatus.
    return QuarantineStatus.valueOf(quarantineStatusString);
  }

  /**
   * Only changes the Asset in memory. The caller must persist it within its own transaction.
   */
  public void setQuarantineStatus(final Asset asset, final QuarantineStatus status) {
    AssetUtil.getFirewallAttributes(asset).set(QUARANTINED_STATUS, status.name());
  }

  public static void clearQuarantineStatus(Asset asset) {
    AssetUtil.getFirewallAttributes(asset).remove(QUARANTINED_STATUS);
  }
}
