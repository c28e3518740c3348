/*
 * Stand-in for the host's (Nexus) view facet: dispatches a request through every contributed handler, then the
 * repository's own content handling by type. GET/HEAD serve the stored asset (a group: the first member that
 * has it); a proxy fetches a missing one from its remote folder and stores it (AssetCreatedEvent). PUT on a
 * hosted repository stores or replaces the asset (AssetCreatedEvent / AssetUpdatedEvent); DELETE on a hosted or
 * proxy repository deletes it (AssetDeletedEvent). A stored path gets its format's component.
 */
package org.sonatype.nexus.repository.view;

import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import com.google.common.collect.Streams;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.group.GroupFacet;
import org.sonatype.nexus.repository.http.HttpResponses;
import org.sonatype.nexus.repository.proxy.ProxyFacet;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.Bucket;
import org.sonatype.nexus.repository.storage.Component;
import org.sonatype.nexus.repository.storage.StorageFacet;
import org.sonatype.nexus.repository.storage.StorageTx;
import org.sonatype.nexus.repository.view.handlers.ContributedHandler;
import org.sonatype.nexus.transaction.Operations;
import org.sonatype.nexus.transaction.Transactional;
import org.sonatype.nexus.transaction.UnitOfWork;

public class ViewFacet
{
  private final Repository repository;

  private final List<ContributedHandler> handlers;

  public ViewFacet(final Repository repository, final List<ContributedHandler> handlers) {
    this.repository = repository;
    this.handlers = handlers;
  }

  public Response dispatch(final Request request) throws Exception {
    List<Handler> chain = new ArrayList<>(handlers);
    chain.add(this::handle);
    return new Context(repository, request, chain.iterator()).proceed();
  }

  private Response handle(final Context context) throws Exception {
    Request request = context.getRequest();
    String type = repository.getType().getValue();
    switch (request.getAction()) {
      case "GET":
      case "HEAD":
        return "group".equals(type) ? fromMembers(request) : get(request.getPath());
      case "PUT":
        if ("hosted".equals(type) && request.getBody() != null) {
          store(request.getPath(), request.getBody().readAllBytes());
          return HttpResponses.created();
        }
        break;
      case "DELETE":
        if (!"group".equals(type)) {
          return delete(request.getPath()) ? HttpResponses.noContent() : HttpResponses.notFound(request.getPath());
        }
        break;
      default:
    }
    return HttpResponses.methodNotAllowed(request.getAction());
  }

  private Response fromMembers(final Request request) throws Exception {
    for (Repository member : repository.facet(GroupFacet.class).members()) {
      Response response = member.facet(ViewFacet.class).dispatch(request);
      if (response.getStatus().isSuccessful()) {
        return response;
      }
    }
    return HttpResponses.notFound(request.getPath());
  }

  /**
   * A proxy fetches from its remote only when the asset is missing; a stored asset is served as it
   * is and never fetched again, unlike Nexus proxies, which refresh content older than their max
   * age.
   */
  private Response get(final String path) throws IOException {
    Content content = db().call(() -> {
      StorageTx tx = UnitOfWork.currentTx();
      Asset asset = tx.findAssetWithProperty("name", path, tx.findBucket(repository));
      return asset == null ? null : content(tx, asset);
    });
    byte[] remote = content == null ? fetch(path) : null;
    if (remote != null) {
      content = store(path, remote);
    }
    return content == null ? HttpResponses.notFound(path) : HttpResponses.ok(content);
  }

  @Nullable
  private byte[] fetch(final String path) throws IOException {
    ProxyFacet proxy = repository.optionalFacet(ProxyFacet.class).orElse(null);
    return proxy == null ? null : proxy.fetch(path);
  }

  private Content store(final String path, final byte[] bytes) throws IOException {
    return db().call(() -> {
      StorageTx tx = UnitOfWork.currentTx();
      Bucket bucket = tx.findBucket(repository);
      Asset asset = tx.findAssetWithProperty("name", path, bucket);
      if (asset == null) {
        asset = newAsset(tx, bucket, path);
      }
      // The type is guessed from the path name alone, with application/octet-stream when no guess
      // is found; Nexus also looks at the content itself and can reject a mismatch.
      String contentType = URLConnection.guessContentTypeFromName(path);
      tx.setBlob(asset, bytes, contentType == null ? "application/octet-stream" : contentType);
      tx.saveAsset(asset);
      return content(tx, asset);
    });
  }

  private Asset newAsset(final StorageTx tx, final Bucket bucket, final String path) {
    String format = repository.getFormat().getValue();
    ComponentCoordinates coordinates = ComponentCoordinates.of(format, path);
    if (coordinates == null) {
      return tx.createAsset(bucket, format).name(path);
    }
    Component component = Streams.stream(tx.browseComponents(bucket))
        .filter(c -> Objects.equals(c.group(), coordinates.group()) && c.name().equals(coordinates.name()) &&
            c.version().equals(coordinates.version()))
        .findFirst()
        .orElseGet(() -> tx.createComponent(bucket, format)
            .group(coordinates.group()).name(coordinates.name()).version(coordinates.version()));
    tx.saveComponent(component);
    Asset asset = tx.createAsset(bucket, component).name(path);
    coordinates.attributes().forEach(asset.formatAttributes()::set);
    return asset;
  }

  private boolean delete(final String path) throws IOException {
    return db().call(() -> {
      StorageTx tx = UnitOfWork.currentTx();
      Asset asset = tx.findAssetWithProperty("name", path, tx.findBucket(repository));
      if (asset == null) {
        return false;
      }
      tx.deleteAsset(asset);
      Component component = tx.findComponent(asset.componentId());
      if (component != null && !tx.browseAssets(component).iterator().hasNext()) {
        tx.deleteComponent(component);
      }
      return true;
    });
  }

  private static Content content(final StorageTx tx, final Asset asset) throws IOException {
    Content content = new Content(tx.requireBlob(asset.blobRef()).getInputStream().readAllBytes(), asset.contentType());
    content.getAttributes().set(Asset.class, asset);
    return content;
  }

  private Operations<IOException> db() {
    return Transactional.operation.withDb(repository.facet(StorageFacet.class).txSupplier()).throwing(IOException.class);
  }
}
