/*
 * Exposes artifact detail pages addressed by groupId, artifactId and version segments, plus a
 * trailing resource path. The three segments become a Gav, and all checks and rendering are left
 * to the base class's doGet.
 */
package com.telralix.nexus.plugins.healthcheck.rest;

import com.telralix.nexus.clm.ClmConnector;
import com.telralix.nexus.plugins.healthcheck.service.InsightService;
import com.telralix.nexus.plugins.healthcheck.service.LicenseService;
import com.telralix.nexus.plugins.healthcheck.service.SecurityService;
import com.telralix.nexus.plugins.healthcheck.service.impl.HeatlhCheckResourceService;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.sonatype.nexus.mime.MimeSupport;
import org.sonatype.nexus.proxy.maven.gav.Gav;
import org.sonatype.sisu.siesta.common.Resource;

/**
 * Registered as a singleton resource, so a single instance handles every request.
 */
@Named
@Singleton
@Path(HealthCheckArtifactDetailResource.URI)
public class HealthCheckArtifactDetailResource
    extends AbstractHealthCheckDetailResource
    implements Resource
{

  /**
   * The {path:.*} pattern lets the last segment contain slashes; for example
   * .../org.foo/bar/1.0/css/app.css gives path "css/app.css".
   */
  public static final String URI = "/healthcheck/healthCheckArtifactDetail/{groupId}/{artifactId}/{version}/{path:.*}";

  @Inject
  public HealthCheckArtifactDetailResource(final HeatlhCheckResourceService heatlhCheckResourceService,
                                           final MimeSupport mimeSupport,
                                           final InsightService insight,
                                           final SecurityService security,
                                           final LicenseService license,
                                           final ClmConnector clmConnector)
  {
    super(heatlhCheckResourceService, mimeSupport, insight, security, license, clmConnector);
  }

  @GET
  public Response get(@Context final HttpServletRequest request,
                      @PathParam("groupId") final String groupId,
                      @PathParam("artifactId") final String artifactId,
                      @PathParam("version") final String version,
                      @PathParam("path") final String path)
  {
    // The Gav is built directly from the segments and is never null, so the invalid-GAV page
    // cannot come from this resource.
    return super.doGet(request, new Gav(groupId, artifactId, version), path);
  }
}
