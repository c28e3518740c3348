/*
 * Walks every asset of a repository in ascending name order, one page of batchSize at a time, and
 * hands the auditable ones to the executor in batches of batchSize. walk runs beforeWalk, which
 * parses the audit timestamp and starts an empty batch, then processAssets, then afterWalk, which
 * submits any partial batch, waits for all tasks and clears the repository's audit timestamp. An
 * asset is auditable when the injected predicate accepts it and its own audit timestamp is missing
 * or older than the walk's.
 */
package com.telralix.nexus.clm.internal;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.common.property.SystemPropertiesHelper;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.StorageFacet;
import org.sonatype.nexus.repository.storage.StorageTx;
import org.sonatype.nexus.transaction.Transactional;
import org.sonatype.nexus.transaction.UnitOfWork;

/**
 * Processes each asset in a repository, batching the auditable ones for evaluation.
 *
 */
@Named
public class RepositoryAuditFileWalkerProcessor {

  /**
   * Read once per instance; when the property is unset the size is 100, which sets both the page
   * size and the batch size.
   */
  static final String BATCH_SIZE_PROPERTY = "nexus.firewall.audit.batchSize";

  // Number of assets to load at a time from persistent store
  private final int batchSize = SystemPropertiesHelper.getInteger(BATCH_SIZE_PROPERTY, 100);

  /**
   * Wall-clock time at beforeWalk, used only for the debug throughput figure.
   */
  private long start;

  private static final Logger log = LoggerFactory.getLogger(RepositoryAuditFileWalkerProcessor.class);

  /**
   * Parsed walk timestamp; when it is null, because evalTimestamp was missing or unparseable, no
   * asset counts as auditable.
   */
  private Long repoAuditTimestamp;

  private final RepositoryAuditExecutor executor;

  /**
   * A new list is created after each submission instead of clearing this one, because the
   * submitted task keeps a reference to it.
   */
  private List<Asset> batchedAssets;

  /**
   * Counts every asset visited; like componentCount it is not reset in beforeWalk, so it keeps
   * growing across walks made by the same instance.
   */
  private int fileCount;

  private final RepositoryAttributeStorage repositoryAttributeStorage;

  private final IsAssetAuditable isAssetAuditable;

  /**
   * Counts assets that passed isAssetAuditable and were added to a batch.
   */
  private int componentCount;

  public int getComponentCount() {
    return componentCount;
  }

  @Inject
  public RepositoryAuditFileWalkerProcessor(final RepositoryAuditExecutor executor,
                                            final RepositoryAttributeStorage repositoryAttributeStorage,
                                            final IsAssetAuditable isAssetAuditable)
  {
    this.executor = Preconditions.checkNotNull(executor);
    this.repositoryAttributeStorage = Preconditions.checkNotNull(repositoryAttributeStorage);
    this.isAssetAuditable = Preconditions.checkNotNull(isAssetAuditable);
  }

  private void resetBatch() {
    batchedAssets = new ArrayList<>(batchSize);
  }

  void beforeWalk(final Repository repository, final String evalTimestamp) {
    String repoName = repository.getName();
    start = System.currentTimeMillis();
    repoAuditTimestamp = toLong(evalTimestamp);
    resetBatch();

    log.debug("Walk started for repository: {} timestamp: {}", repoName, repoAuditTimestamp);
  }

  /**
   * awaitCompletion throws the first task failure, so the audit timestamp is cleared only when
   * every batch was sent.
   */
  void afterWalk(final Repository repository) throws Exception {
    if (!batchedAssets.isEmpty()) {
      executeEvaluation(repository);
    }

    executor.awaitCompletion();

    repositoryAttributeStorage.clearAuditTimestamp(repository.getName());

    if (log.isDebugEnabled()) {
      final long stop = System.currentTimeMillis();
      final long runtime = stop - start;
      // For example, 150 components in 30000 ms give a multiplier of 2 and 300 per minute; a
      // runtime of 0 ms yields Infinity, because this is float division.
      final float muliplier = 60000f / runtime;
      final float componentsPerMinute = (muliplier * componentCount);
      log.debug("Audit completed for repository {} in {} ms, {} files, {} components audited ({} per minute)",
              repository.getName(), runtime, fileCount, componentCount, componentsPerMinute);
    }
  }

  public void walk(final Repository repository, final String evalTimestamp) throws Exception {
    beforeWalk(repository, evalTimestamp);
    processAssets(repository);
    afterWalk(repository);
  }

  /**
   * Paging is by key: each query starts after the last name seen, and the loop ends only on an
   * empty page. With 250 assets and a batch size of 100, the pages hold 100, 100 and 50, and a
   * fourth, empty query stops the loop.
   */
  private void processAssets(final Repository repository) throws Exception {
    String lastAssetName = null;

    do {
      Asset lastAsset = null;
      for (Asset asset : findAssets(repository, lastAssetName)) {
        processAsset(repository, asset);
        lastAsset = asset;
      }
      lastAssetName = lastAsset == null ? null : lastAsset.name();
    } while (lastAssetName != null);
  }

  /**
   * Each page is read in its own transaction; the first page passes a null where clause, so it
   * starts at the lowest name.
   */
  private Iterable<Asset> findAssets(final Repository repository, final String lastAssetName) throws Exception {
    StorageFacet storageFacet = repository.facet(StorageFacet.class);
    return Transactional.operation
        .withDb(storageFacet.txSupplier())
        .throwing(Exception.class)
        .call(() -> {
          StorageTx tx = UnitOfWork.currentTx();
          return tx.findAssets(lastAssetName != null ? "name > :lastAssetName" : null,
              Collections.singletonMap("lastAssetName", lastAssetName), Collections.singleton(repository),
              "ORDER BY name ASC LIMIT " + batchSize);
        });
  }

  protected void processAsset(final Repository repository, final Asset asset) throws Exception {
    fileCount += 1;
    if (isAssetAuditable(asset)) {
      componentCount += 1;
      log.trace("Auditing file {}", asset.name());
      batchedAssets.add(asset);

      // Submits as soon as the batch reaches batchSize, so no batch sent from here is ever larger
      // than that.
      if (batchedAssets.size() >= batchSize) {
        executeEvaluation(repository);
      }
    }
    else {
      log.trace("Not auditing file {}", asset.name());
    }
  }

  private void executeEvaluation(final Repository repository) throws Exception {
    executor.executeEvaluation(batchedAssets, repository);
    resetBatch();
  }

  /**
   * Long.decode also accepts a sign and hex or octal prefixes, so "1500" and "0x5DC" both give
   * 1500; any unparseable text gives null instead of an exception.
   */
  private Long toLong(final String timestamp) {
    if (timestamp == null) {
      return null;
    }

    try {
      return Long.decode(timestamp);
    }
    catch (NumberFormatException e) {
      log.debug("invalid timestamp found {}", timestamp, e);
      return null;
    }
  }

  private boolean isAssetAuditable(final Asset asset) {
    if (!isAssetAuditable.test(asset)) {
      return false;
    }

    // The cast means a stored value that is not a String throws ClassCastException instead of
    // being treated as missing.
    final String assetAuditTimestamp =
            (String) asset.attributes().child("firewall").get("auditAssetTimestamp");
    final Long repoAssetAuditTimestamp = toLong(assetAuditTimestamp);

    if (repoAuditTimestamp != null) {
      // With a walk timestamp of 2000, an asset stamped 1500 or not stamped at all is audited, and
      // one stamped 2000 is not, because equal values are skipped.
      if (repoAssetAuditTimestamp == null || repoAuditTimestamp > repoAssetAuditTimestamp) {
        return true;
      }
    }

    return false;
  }
}
