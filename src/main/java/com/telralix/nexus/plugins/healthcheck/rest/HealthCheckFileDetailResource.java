/*
 * Exposes artifact detail pages addressed by a Base64-encoded repository path. It decodes the path
 * and trims it to what follows "/content/". The "maven2" GavCalculator then resolves the Gav, and
 * doGet in the base class handles the checks and rendering.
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

import org.apache.shiro.codec.Base64;
import org.sonatype.nexus.mime.MimeSupport;
import org.sonatype.nexus.proxy.maven.gav.GavCalculator;
import org.sonatype.sisu.siesta.common.Resource;

@Named
@Singleton
@Path(HealthCheckFileDetailResource.URI)
public class HealthCheckFileDetailResource
    extends AbstractHealthCheckDetailResource
    implements Resource
{

  /**
   * The first segment carries the Base64-encoded path; the rest, slashes included, is the resource
   * to serve.
   */
  public static final String URI = "/healthcheck/healthCheckFileDetail/{base64Uri}/{path:.*}";

  /**
   * The "maven2" calculator resolves decoded paths by the Maven 2 repository layout.
   */
  private final GavCalculator gavCalc;

  @Inject
  public HealthCheckFileDetailResource(final HeatlhCheckResourceService heatlhCheckResourceService,
                                       final @Named("maven2") GavCalculator gavCalc,
                                       final MimeSupport mimeSupport,
                                       final InsightService insight,
                                       final SecurityService security,
                                       final LicenseService license,
                                       final ClmConnector clmConnector)
  {
    super(heatlhCheckResourceService, mimeSupport, insight, security, license, clmConnector);
    this.gavCalc = gavCalc;
  }

  @GET
  public Response get(@Context final HttpServletRequest request, @PathParam("base64Uri") final String base64Uri,
                      @PathParam("path") final String path)
  {
    String decoded = decodeUri(base64Uri);
    // pathToGav may return null for paths it cannot resolve, and doGet then answers with the
    // invalid-GAV page.
    return super.doGet(request, gavCalc.pathToGav(decoded), path);
  }

  private String decodeUri(final String encoded) {
    // Decodes the Base64 segment into the path string.
    String decoded = Base64.decodeToString(encoded);

    // Everything up to and including the first "/content/" is dropped; for example
    // "x/content/org/foo/1.0/foo-1.0.jar" becomes "org/foo/1.0/foo-1.0.jar". A path without that
    // marker is returned unchanged.
    int index = decoded.indexOf("/content/");
    if (index > -1) {
      decoded = decoded.substring(index + "/content/".length());
    }

    return decoded;
  }

}
