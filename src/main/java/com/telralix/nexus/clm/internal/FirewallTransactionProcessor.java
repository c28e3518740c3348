/*
 * Turns one queued firewall transaction into the matching IQ Server call for a repository,
 * dispatching on its type. Repository and quarantine switches go straight to the repository
 * client, and enabling also posts a RepositoryFirewallActivationEvent. Component evaluation reads
 * the asset and sends it through EvaluationSender. It then stores the resulting quarantine status
 * and evaluated SHA-1 on the asset. IOExceptions from any call propagate to the caller unchanged.
 */
package com.telralix.nexus.clm.internal;

import com.telralix.insight.rm.rest.RestClient;

import java.io.IOException;
import java.util.Collections;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.event.EventManager;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.StorageFacet;
import org.sonatype.nexus.repository.storage.StorageTx;
import org.sonatype.nexus.transaction.UnitOfWork;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.sonatype.nexus.common.entity.EntityHelper.id;
import static org.sonatype.nexus.repository.transaction.TransactionalStoreMetadata.operation;

/**
 * Sends each queued {@link FirewallTransaction} of a repository to IQ Server. Failures are thrown to
 * the queue, which retries those its {@link RetryWhitelist} accepts.
 */
@Named
@Singleton
public class FirewallTransactionProcessor
    extends ComponentSupport
{
  /**
   * Reason passed to IQ Server for evaluations triggered by an EVALUATE_COMPONENT transaction.
   */
  static final String COMPONENT_EVALUATION = "component_evaluation";

  private final RestClientProvider restClientProvider;

  private final RepositoryManager repositoryManager;

  private final EventManager eventManager;

  private final EvaluationSender evaluationSender;

  private final QuarantineStatusUtil quarantineStatusUtil;

  private final UnquarantinedComponentsUpdater unquarantinedComponentsUpdater;

  @Inject
  public FirewallTransactionProcessor(final RestClientProvider restClientProvider,
                                      final RepositoryManager repositoryManager,
                                      final EventManager eventManager,
                                      final EvaluationSender evaluationSender,
                                      final QuarantineStatusUtil quarantineStatusUtil,
                                      final UnquarantinedComponentsUpdater unquarantinedComponentsUpdater)
  {
    this.restClientProvider = checkNotNull(restClientProvider);
    this.repositoryManager = checkNotNull(repositoryManager);
    this.eventManager = checkNotNull(eventManager);
    this.evaluationSender = checkNotNull(evaluationSender);
    this.quarantineStatusUtil = checkNotNull(quarantineStatusUtil);
    this.unquarantinedComponentsUpdater = checkNotNull(unquarantinedComponentsUpdater);
  }

  public void processTransaction(final String repositoryName, final FirewallTransaction transaction)
      throws IOException
  {
    log.debug("Processing {} for repository {}", transaction, repositoryName);
    // One client, looked up by repository name, serves every case of the switch.
    RestClient.Repository client = restClientProvider.getRepositoryClient(repositoryName);
    switch (transaction.getType()) {
      case ENABLE_REPOSITORY:
        // The repository is resolved before the remote call, so an unknown name fails before IQ
        // Server is enabled. The activation event is posted only after setEnabled returns without
        // error.
        Repository repository = repository(repositoryName);
        client.setEnabled(true);
        eventManager.post(new RepositoryFirewallActivationEvent(repository));
        break;
      case DISABLE_REPOSITORY:
        // This case does not look up the repository locally, so it does not depend on the manager
        // still knowing the name.
        client.setEnabled(false);
        break;
      case ENABLE_QUARANTINE:
        client.setQuarantine(true);
        break;
      case DISABLE_QUARANTINE:
        client.setQuarantine(false);
        break;
      case EVALUATE_COMPONENT:
        evaluateComponent(repository(repositoryName), transaction.getPath());
        break;
      case REMOVE_COMPONENT:
        // Removal sends only the path; the asset need not exist locally.
        client.removeComponent(transaction.getPath());
        break;
      case UPDATE_UNQUARANTINED_COMPONENTS:
        unquarantinedComponentsUpdater.requestAndUpdateUnquarantinedComponents(repository(repositoryName));
        break;
      // Reached only by a transaction type that has no case above.
      default:
        throw new IllegalArgumentException("Unsupported transaction " + transaction);
    }
  }

  private Repository repository(final String repositoryName) {
    // checkNotNull with a message throws NullPointerException reading "repository not found:
    // <name>" when the manager returns null.
    return checkNotNull(repositoryManager.get(repositoryName), "repository not found: %s", repositoryName);
  }

  /**
   * The asset is sent as it is stored now; IQ Server's verdict and the evaluated SHA-1 are then saved
   * on it, unless it was deleted meanwhile.
   */
  private void evaluateComponent(final Repository repository, final String path) throws IOException {
    Asset asset = operation.withDb(repository.facet(StorageFacet.class).txSupplier()).call(() -> {
      StorageTx tx = UnitOfWork.currentTx();
      // The asset is found by its name, which is the path the transaction carries.
      return tx.findAssetWithProperty("name", path, tx.findBucket(repository));
    });
    // A missing asset ends the transaction normally, without contacting IQ Server.
    if (asset == null) {
      log.debug("Component {}:{} no longer exists, not evaluated", repository.getName(), path);
      return;
    }

    // Any result flagged quarantine gives DENY, and an empty result list gives ALLOW. For example,
    // results with quarantine false and true give DENY.
    boolean quarantine = evaluationSender
        .sendEvaluationRequest(Collections.singletonList(asset), repository, COMPONENT_EVALUATION).results.stream()
        .anyMatch(result -> result.quarantine);
    QuarantineStatus status = quarantine ? QuarantineStatus.DENY : QuarantineStatus.ALLOW;
    log.debug("Evaluated component {}:{}: {}", repository.getName(), path, status);

    operation.withDb(repository.facet(StorageFacet.class).txSupplier()).run(() -> {
      StorageTx tx = UnitOfWork.currentTx();
      // Re-reading by id in a new transaction picks up changes made while IQ Server was
      // evaluating. A null means the asset was deleted, and nothing is written.
      Asset stored = tx.findAsset(id(asset), tx.findBucket(repository));
      if (stored != null) {
        quarantineStatusUtil.setQuarantineStatus(stored, status);
        // The saved hash is the SHA-1 of the asset as read before sending. It therefore records
        // the content actually evaluated, even if the stored asset changed since.
        AssetUtil.setEvaluatedHash(stored, asset.getChecksum(HashAlgorithm.SHA1));
        tx.saveAsset(stored);
      }
    });
  }
}
