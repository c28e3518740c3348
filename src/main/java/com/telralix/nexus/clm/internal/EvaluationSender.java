/*
 * Builds evaluation data for a batch of assets, sends it to IQ Server through the repository's
 * REST client, and then stamps the sent assets with an audit timestamp. Database reads and writes
 * run in two separate transactions around the remote call, so no transaction stays open while IQ
 * Server answers. Component identification is best effort: a failure leaves only the path, SHA-1
 * and format.
 */
package com.telralix.nexus.clm.internal;

import com.telralix.clm.dto.model.component.RepositoryComponentEvaluationData;
import com.telralix.clm.dto.model.component.RepositoryComponentEvaluationResultList;
import com.telralix.nexus.plugins.healthcheck.pro.internal.ui.orient.OrientAssetIdentificationService;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.entity.EntityHelper;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.StorageFacet;
import org.sonatype.nexus.repository.storage.StorageTx;
import org.sonatype.nexus.transaction.UnitOfWork;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.sonatype.nexus.repository.transaction.TransactionalStoreMetadata.operation;

/**
 * Sends assets of a repository to IQ Server for policy evaluation.
 */
@Named
@Singleton
public class EvaluationSender
    extends ComponentSupport
{
  private final RestClientProvider restClientProvider;

  private final OrientAssetIdentificationService assetIdentificationService;

  @Inject
  public EvaluationSender(final RestClientProvider restClientProvider,
                          final OrientAssetIdentificationService assetIdentificationService)
  {
    this.restClientProvider = checkNotNull(restClientProvider);
    this.assetIdentificationService = checkNotNull(assetIdentificationService);
  }

  /**
   * Sends path, SHA-1, format and, when the asset can be identified, the component coordinates of
   * each asset; the reason tells IQ Server why (for example "initial_audit"). Returns IQ Server's
   * verdict per path.
   */
  public RepositoryComponentEvaluationResultList sendEvaluationRequest(final Collection<Asset> assets,
                                                                       final Repository repository,
                                                                       final String reason)
      throws IOException
  {
    // Everything needed from the database, such as the checksum and the component record, is read
    // inside this one transaction. The list is fully collected before the transaction ends.
    List<RepositoryComponentEvaluationData> components =
        operation.withDb(repository.facet(StorageFacet.class).txSupplier()).call(() -> {
          StorageTx tx = UnitOfWork.currentTx();
          return assets.stream().map(asset -> evaluationData(tx, asset)).collect(Collectors.toList());
        });
    log.debug("Sending {} components of {} for evaluation ({})", components.size(), repository.getName(), reason);
    // If this call throws IOException, the method exits before stamping. The assets then keep
    // their old audit timestamp.
    RepositoryComponentEvaluationResultList results =
        restClientProvider.getRepositoryClient(repository.getName()).evaluateComponents(components, reason);
    // the assets sent are stamped, so an audit resumed later skips them
    long timestamp = System.currentTimeMillis();
    operation.withDb(repository.facet(StorageFacet.class).txSupplier()).run(() -> {
      StorageTx tx = UnitOfWork.currentTx();
      for (Asset asset : assets) {
        // Each asset is re-read by id within this transaction, so the stamp is saved on the
        // current stored state. An asset deleted since the send comes back null and is skipped.
        Asset stored = tx.findAsset(EntityHelper.id(asset), tx.findBucket(repository));
        if (stored != null) {
          AssetUtil.setAuditTimestamp(stored, timestamp);
          tx.saveAsset(stored);
        }
      }
    });
    return results;
  }

  private RepositoryComponentEvaluationData evaluationData(final StorageTx tx, final Asset asset) {
    RepositoryComponentEvaluationData data = new RepositoryComponentEvaluationData(asset.name(),
        asset.getChecksum(HashAlgorithm.SHA1).toString(), asset.format());
    // Formats the identification service does not support skip identification, leaving
    // componentIdentifier unset.
    if (assetIdentificationService.isSupportedFormat(asset.format())) {
      try {
        // The component record is loaded only when the asset is attached to one; otherwise null is
        // passed.
        data.componentIdentifier = assetIdentificationService.getComponentIdentifier(asset,
            asset.componentId() != null ? tx.findComponent(asset.componentId()) : null);
      }
      catch (RuntimeException e) {
        // IQ Server then matches the component by its SHA-1 alone
        log.debug("Could not identify component {}: {}", asset.name(), e.getMessage());
      }
    }
    return data;
  }
}
