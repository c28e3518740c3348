/*
 * Exposes a GET endpoint that lists the CLM server's applications as id/name entries for
 * selection. It checks that the connector is configured, builds a REST client from the connector's
 * configuration and converts each map entry into an entry. Any failure, including the
 * not-configured case, is logged and answered with an empty list, so callers get no error response
 * from this endpoint.
 */
package com.telralix.nexus.clm.rest;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.telralix.insight.rm.rest.RestClientFactory;
import com.telralix.nexus.clm.ClmConnector;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.sonatype.nexus.capabilities.model.SelectableEntryXO;
import org.sonatype.sisu.goodies.common.ComponentSupport;
import org.sonatype.sisu.siesta.common.Resource;
import org.sonatype.sisu.siesta.common.error.ObjectNotFoundException;

/**
 * CLM application listing resource
 */
@Named
@Singleton
@Path("/clm/applications")
public class ClmApplicationsResource
    extends ComponentSupport
    implements Resource
{
  private final ClmConnector clmConnector;

  @Inject
  public ClmApplicationsResource(final ClmConnector clmConnector) {
    this.clmConnector = Preconditions.checkNotNull(clmConnector);
  }

  /**
   * Get the collection of applications.
   */
  @GET
  @Produces({"application/json", "application/xml"})
  @RequiresPermissions("nexus:settings")
  public List<SelectableEntryXO> get() {
    try {
      return getApplications();
    }
    catch (Exception e) {
      // The exception is passed as an extra argument only when debug logging is on, so the stack
      // trace appears only then. Otherwise the warning shows just the class name and message.
      log.warn("Could not load CLM applications due to {}/{}", e.getClass().getName(), e.getMessage(),
          log.isDebugEnabled() ? e : null);
      return Lists.newArrayList();
    }
  }

  private List<SelectableEntryXO> getApplications() throws IOException {
    if (!clmConnector.isConfigured()) {
      // Thrown here but caught in get(), so this also ends as an empty list, not a 404.
      throw new ObjectNotFoundException("CLM server has not been configured");
    }

    List<SelectableEntryXO> entries = Lists.newArrayList();

    Map<String, String> applications = new RestClientFactory().forConfiguration(clmConnector.getRestConfiguration())
        .getApplications();

    // Map keys become entry ids and values become names; the output order follows the map's
    // iteration order.
    for (Map.Entry<String, String> entry : applications.entrySet()) {
      entries.add(new SelectableEntryXO().withId(entry.getKey()).withName(entry.getValue()));
    }

    return entries;
  }
}
