/*
 * Serves GET requests under /healthcheck/clm/{path} by proxying them to the configured IQ Server.
 * doGet runs its checks in a fixed order: license, then anonymous user, then connector state, then
 * the path allowlist. Each failed check goes through getErrorContent, which either renders an HTML
 * error page or throws a WebApplicationException. A path that passes is fetched by doGetClm, and
 * the upstream body and content type are returned unchanged. Upstream HTTP error statuses are
 * passed on to the caller, except 401 and 403.
 */
package com.telralix.nexus.clm.rest;

import com.google.common.annotations.VisibleForTesting;
import com.telralix.insight.rm.rest.RestClientFactory;
import com.telralix.nexus.clm.ClmConnector;
import com.telralix.nexus.plugins.healthcheck.pro.internal.HealthCheckResourceService;
import com.telralix.nexus.plugins.healthcheck.service.LicenseService;
import com.telralix.nexus.plugins.healthcheck.service.SecurityService;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.http.client.HttpResponseException;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.rest.Resource;

import static com.google.common.base.Preconditions.checkNotNull;
import static javax.ws.rs.core.Response.Status.BAD_REQUEST;
import static javax.ws.rs.core.Response.Status.FORBIDDEN;
import static javax.ws.rs.core.Response.ok;

@Named
@Singleton
@Path(ClmHealthCheckResource.URI)
public class ClmHealthCheckResource
    extends ComponentSupport
    implements Resource
{
  final static String URI = "/healthcheck/clm";

  private static final String CLM_NOT_CONFIGURED = "IQ Server has not been configured";

  private static final String INVALID_RESOURCE = "The requested path is not available.";

  private static final String LICENSE_REQUIRED = "IQ Server license is required";

  /**
   * Allowlist of anchored patterns, each tested with matches() against the whole path, not just a
   * prefix of it.
   */
  private static final List<Pattern> VALID_RESOURCES = new ArrayList<>(3);

  static {
    VALID_RESOURCES.add(Pattern.compile("^rest/application/services/names$"));
    VALID_RESOURCES.add(Pattern.compile("^rest/integration/applications$"));
    // Requires at least one character after rest/rm/, so the bare path "rest/rm/" is rejected.
    VALID_RESOURCES.add(Pattern.compile("^rest/rm/.+$"));
  }

  private final ClmConnector clmConnector;

  private final SecurityService security;

  private final LicenseService license;

  private final HealthCheckResourceService healthCheckResourceService;

  @Inject
  public ClmHealthCheckResource(final SecurityService security,
                                final LicenseService license,
                                final ClmConnector clmConnector,
                                final HealthCheckResourceService healthCheckResourceService)
  {
    this.security = checkNotNull(security);
    this.license = checkNotNull(license);
    this.clmConnector = checkNotNull(clmConnector);
    this.healthCheckResourceService = checkNotNull(healthCheckResourceService);
  }

  /**
   * Rejects any path containing "../" before the other checks run, so "assets/../rest/x" fails
   * even though it starts with assets/. It accepts "rest/integration/applications" but rejects
   * "rest/integration/applications/1", because the whole string must match a pattern. An empty
   * path fails every check and returns false.
   */
  @VisibleForTesting
  static boolean isValidClmResource(final String path) {
    // no directory walking
    if (path.contains("../")) {
      return false;
    }
    // anything in assets/ and policy-assets/ OK
    if (path.startsWith("assets/") || path.startsWith("policy-assets/")) {
      return true;
    }
    // these specific REST endpoints are known to be OK
    for (Pattern p : VALID_RESOURCES) {
      if (p.matcher(path).matches()) {
        return true;
      }
    }
    // everything else not OK
    return false;
  }

  @GET
  @Path("/{path:.*}")
  @RequiresPermissions("nexus:healthcheckalerts:read")
  public Response doGet(final @Context HttpServletRequest request,
                        final @Context HttpServletResponse response,
                        final @PathParam("path") String contentPath)
  {
    // Added before any check, so error responses also carry this header.
    response.addHeader("X-Frame-Options", "SAMEORIGIN");
    try {
      if (!license.isCLM()) {
        // A null status makes getErrorContent fall back to 500 for non-HTML paths.
        return getErrorContent(LICENSE_REQUIRED, contentPath, null);
      }
      if (security.isAnonymousUser(request)) {
        return getErrorContent("Must be logged in to view this content", contentPath, FORBIDDEN);
      }
      if (!clmConnector.isActive() || !clmConnector.isConfigured()) {
        return getErrorContent(CLM_NOT_CONFIGURED, contentPath, null);
      }
      // Runs only after the login and configuration checks, so an anonymous request for a
      // disallowed path gets 403, not 400.
      if (!isValidClmResource(contentPath)) {
        log.error("Request for invalid CLM resource {}", contentPath);
        return getErrorContent(INVALID_RESOURCE, contentPath, BAD_REQUEST);
      }

      // The request's query parameters are forwarded as a multi-valued map.
      return doGetClm(contentPath, request.getParameterMap());
    }
    catch (HttpResponseException e) {
      log.error("An error occurred retrieving " + contentPath, e);
      int status = e.getStatusCode();
      // An upstream 401 or 403 is reported as 500, while other statuses pass through unchanged,
      // e.g. an upstream 404 stays 404.
      if (status == 401 || status == 403) {
        status = 500;
      }
      throw new WebApplicationException(e.toString(), Response.Status.fromStatusCode(status));
    }
    catch (IOException e) {
      log.error("An error occurred retrieving " + contentPath, e);
      throw new WebApplicationException(e.toString(), Response.Status.INTERNAL_SERVER_ERROR);
    }
  }

  private Response doGetClm(String path, Map<String, String[]> params) throws IOException {
    try {
      // A new client is built on every call from the connector's current REST configuration.
      com.telralix.clm.dto.model.Resource resource = new RestClientFactory().forConfiguration(clmConnector.getRestConfiguration()).getResource(path, params);
      return ok(resource.getData(), resource.getContentType()).build();
    }
    catch (URISyntaxException e) {
      throw new WebApplicationException(e.toString(), Response.Status.INTERNAL_SERVER_ERROR);
    }
  }

  /**
   * For paths ending in ".html", this returns an error page built from the message. For any other
   * path it always throws, using the given status or 500 when the status is null.
   */
  private Response getErrorContent(final String message, final String contentPath, Response.Status status) throws IOException {
    if (contentPath.endsWith(".html")) {
      return healthCheckResourceService.processError(message);
    }
    throw new WebApplicationException(message, status != null ? status : Response.Status.INTERNAL_SERVER_ERROR);
  }

}
