package com.telralix.nexus.clm.internal;

import com.google.common.base.Preconditions;
import com.telralix.insight.rm.rest.RestClient;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.StorageFacet;
import org.sonatype.nexus.repository.storage.StorageTx;
import org.sonatype.nexus.repository.transaction.TransactionalStoreMetadata;
import org.sonatype.nexus.transaction.UnitOfWork;

/**
 * Handles updating the quarantine status of the given repository based off of the clm response it receives.
 *
 */
@Named
@Singleton
public class UnquarantinedComponentsUpdater
    extends ComponentSupport
{
  static final long ONE_HOUR = TimeUnit.HOURS.toMillis(1);

  private static final long ONE_MINUTE = TimeUnit.MINUTES.toMillis(1);

  private static final long ONE_DAY = TimeUnit.DAYS.toMillis(1);

  /**
   * Zero means no mismatch is known; otherwise it holds the earliest time the next mismatch
   * warning may be logged.
   */
  private final AtomicLong iqVersionMismatchTimestamp = new AtomicLong(0);

  private final RestClientProvider restClientProvider;

  private final QuarantineStatusUtil quarantineStatusUtil;

  private final RepositoryAttributeStorage repositoryAttributeStorage;

  @Inject
  public UnquarantinedComponentsUpdater(final RestClientProvider restClientProvider,
                                        final QuarantineStatusUtil quarantineStatusUtil,
                                        final RepositoryAttributeStorage repositoryAttributeStorage)
  {
    this.restClientProvider = Preconditions.checkNotNull(restClientProvider);
    this.quarantineStatusUtil = Preconditions.checkNotNull(quarantineStatusUtil);
    this.repositoryAttributeStorage = Preconditions.checkNotNull(repositoryAttributeStorage);
  }

  public boolean isIQServerVersionMismatchDetected() {
    if (iqVersionMismatchTimestamp.get() != 0) {
      // If the mismatch timestamp is not 0, a version mismatch was detected.
      return true;
    }

    return false;
  }

  /**
   * Request unquarantined components since the last timestamp using an offset of one hour.
   * Then takes the response and update the given repositories assets to unquarantined status.
   *
   * @param repository The given repository that is being updated.
   * @throws IOException If the RestClient could not be retrieved, or if the clm connection could not be established.
   */
  public void requestAndUpdateUnquarantinedComponents(Repository repository) throws IOException {
    Long lastUpdateTimestamp = repositoryAttributeStorage.getQuarantineLastUpdateTimestamp(repository.getName());

    long timestamp = System.currentTimeMillis();
    // Without a stored last update there is no baseline, so nothing is requested. Calls within a
    // minute of the last update are also skipped.
    if (lastUpdateTimestamp == null || timestamp - lastUpdateTimestamp < ONE_MINUTE) {
      return;
    }

    RestClient.Repository repositoryClient = restClientProvider.getRepositoryClient(repository.getName());
    Set<String> pathnames;
    try {
      // The window starts one hour before the last update, so consecutive queries overlap. For
      // example, a last update at 12:00 asks for releases since 11:00. Assets already at ALLOW are
      // skipped below, so repeats change nothing.
      pathnames = repositoryClient.getUnquarantinedComponents(lastUpdateTimestamp - ONE_HOUR).pathnames;
      //If we are able to get a successful API response we clear any IQ version mismatch detection status.
      iqVersionMismatchTimestamp.set(0);
    }
    catch (UnsupportedOperationException operationException) {
      log.debug("Released quarantined components request resulted in error: {}",
          operationException.toString(), operationException);
      // The stored timestamp is not advanced here, so the next call asks for the same window
      // again.
      handleIQMismatchDetection();
      return;
    }

    TransactionalStoreMetadata.operation
        .withDb(repository.facet(StorageFacet.class).txSupplier())
        .call(() -> {

          StorageTx tx = UnitOfWork.currentTx();
          for (String path : pathnames) {
            Asset asset = tx.findAssetWithProperty("name", path, tx.findBucket(repository));
            if (asset == null) {
              // A missing asset is logged and skipped; the rest of the response is still applied.
              log.error("Could not retrieve component {}:{} for evaluation", repository.getName(), path);
              continue;
            }

            if (!QuarantineStatus.ALLOW.equals(quarantineStatusUtil.getQuarantineStatus(repository, asset))) {
              quarantineStatusUtil.setQuarantineStatus(asset, QuarantineStatus.ALLOW);
              log.info("Released quarantined component {}:{}", repository.getName(), path);
              AssetUtil.setAuditTimestamp(asset, timestamp);
              tx.saveAsset(asset);
            }
          }
          // Stores the time captured before the request, inside the same transaction as the asset
          // updates.
          repositoryAttributeStorage.setQuarantineLastUpdateTimestamp(repository.getName(), timestamp);
          return null;
        });
  }

  private void handleIQMismatchDetection() {
    //Log IQ version mismatch detection at startup and once every 24 hours if it exists.
    long current = iqVersionMismatchTimestamp.get();
    long next = System.currentTimeMillis() + ONE_DAY;
    // On first detection current is 0, so the warning is logged at once. compareAndSet lets only
    // one concurrent caller log it, and the next warning comes no earlier than a day later.
    if (current <= System.currentTimeMillis() && iqVersionMismatchTimestamp.compareAndSet(current, next)) {
      log.warn(
          "IQ Server version mismatch. " +
              "IQ Server version 1.20, or newer, is required to release quarantined components.");
    }
  }
}
