package com.telralix.nexus.clm.internal;

import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.NotFoundException;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.http.HttpResponses;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.handlers.ContributedHandler;

/**
 * If the incoming request is a GET or a HEAD the {@link QuarantineStatus}
 * of the target asset is checked after proceeding to the next handler. If the quarantine status is not
 * {@link QuarantineStatus#ALLOW}, then a 403 page will be provided instead of serving up the asset.
 *
 * @see ContributedHandler
 */
@Named
@Singleton
public class QuarantineContributedHandler
    extends ComponentSupport
    implements ContributedHandler
{
  /**
   * The body of the 403 response returned for blocked assets.
   */
  static final String ASSET_IS_QUARANTINED_ERROR_MESSAGE = "Requested item is quarantined";

  private final RepositoryAttributeStorage repositoryAttributeStorage;

  private final QuarantineStatusUtil quarantineStatusUtil;

  private final FirewallTransactionQueueRegistry transactionQueueRegistry;

  private final IsAssetAuditable isAssetAuditable;

  @Inject
  public QuarantineContributedHandler(
      final RepositoryAttributeStorage repositoryAttributeStorage,
      final QuarantineStatusUtil quarantineStatusUtil,
      final IsAssetAuditable isAssetAuditable,
      final FirewallTransactionQueueRegistry transactionQueueRegistry)
  {
    this.repositoryAttributeStorage = Preconditions.checkNotNull(repositoryAttributeStorage);
    this.quarantineStatusUtil = Preconditions.checkNotNull(quarantineStatusUtil);
    this.transactionQueueRegistry = Preconditions.checkNotNull(transactionQueueRegistry);
    this.isAssetAuditable = Preconditions.checkNotNull(isAssetAuditable);
  }

  /**
   * The request proceeds first, so the asset comes from the downstream response payload. The check
   * applies only to successful GET and HEAD requests on repositories with quarantine enabled.
   */
  @Override
  public Response handle(final Context context) throws Exception {
    Response response = context.proceed();
    Repository repository = context.getRepository();

    if (repositoryAttributeStorage.getQuarantineEnabledTime(repository.getName()) != null) {
      // This is null when the payload is not Content. isAssetAuditable.test then returns false,
      // and the response is left unchanged.
      Asset asset = getAssetFromPayload(response.getPayload());

      if (("GET".equals(context.getRequest().getAction()) ||
              "HEAD".equals(context.getRequest().getAction())) &&
          response.getStatus().isSuccessful() &&
          isAssetAuditable.test(asset))
      {
        QuarantineStatus quarantineStatus = quarantineStatusUtil.getQuarantineStatus(repository, asset);
        if (!QuarantineStatus.ALLOW.equals(quarantineStatus)) {
          // A blocked status is given up to 10 s to settle before the final decision. DENY waits
          // for pending unquarantine updates, and PENDING waits for this asset's evaluation.
          FirewallTransactionQueue transactionQueue = transactionQueueRegistry.getQueue(repository.getName());
          // Only allow a certain amount of time before proceeding to reduce response time
          try {
            if (QuarantineStatus.DENY.equals(quarantineStatus)) {
              //Only deny if we have processed quarantine updates for related policy changes
              transactionQueue.awaitUnquarantineUpdates(10, TimeUnit.SECONDS);
            }
            else if (QuarantineStatus.PENDING.equals(quarantineStatus)) {
              transactionQueue.awaitEvaluation(asset.name(), 10, TimeUnit.SECONDS);
            }

            //Asset may not be in the store (if quarantine upload was in-progress at start);
            //reloadQuarantineStatus will confirm the asset and retrieve q-status
            quarantineStatus = quarantineStatusUtil.reloadQuarantineStatus(repository, asset);
          }
          catch (NotFoundException notFoundException) {
            log.warn("Failed to reload quarantine status for {}. Reason: {}",
                asset.name(), notFoundException.getMessage());
            // this will get thrown if the asset is in the blob store but not in the db (i.e. deleted)
            return HttpResponses.notFound(notFoundException.getMessage());
          }
          catch (InterruptedException interruptedException) {
            // Restores the interrupt flag. The last status read is still used, so an interrupted
            // wait still blocks a non-ALLOW asset.
            Thread.currentThread().interrupt();
          }
        }
        // This also covers a status still PENDING after the wait, which is forbidden the same way
        // as DENY.
        if (quarantineStatus != QuarantineStatus.ALLOW) {
          log.info("Blocked serving of quarantined asset {}:{} because quarantineStatus={}",
              repository.getName(), asset.name(), quarantineStatus);
          response = HttpResponses.forbidden(ASSET_IS_QUARANTINED_ERROR_MESSAGE);
        }
      }
    }
    return response;
  }

  private Asset getAssetFromPayload(final Payload payload) {
    if (payload instanceof Content) {
      return ((Content) payload).getAttributes().get(Asset.class);
    }
    else {
      return null;
    }
  }
}
