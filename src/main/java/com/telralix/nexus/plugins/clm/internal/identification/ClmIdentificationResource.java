/*
 * Exposes two authenticated JSON endpoints under internal/clm/ that check client input and then
 * hand the work to the injected ClmSearchService. The identification endpoint returns an empty
 * list for an empty hash list. Otherwise it rejects with 400 any list that holds a hash that is
 * not lowercase hexadecimal, and only then searches. The versions endpoint parses a JSON
 * ComponentIdentifier from a query parameter and validates it. It answers 400 for a parse failure,
 * an invalid identifier, or a format the AssetIdentificationService does not support.
 */
package com.telralix.nexus.plugins.clm.internal.identification;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.telralix.clm.dto.model.component.ComponentDetails;
import com.telralix.clm.dto.model.component.ComponentIdentifier;
import com.telralix.clm.dto.model.component.InvalidComponentIdentifierException;
import com.telralix.nexus.plugins.healthcheck.pro.internal.ui.AssetIdentificationService;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.rest.Resource;

import static com.google.common.base.Preconditions.checkNotNull;
import static javax.ws.rs.core.Response.Status.BAD_REQUEST;

/**
 * Provides REST endpoints for interacting with CLM component identification.
 */
@Path(ClmIdentificationResource.RESOURCE_URI)
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@Named
@Singleton
public class ClmIdentificationResource
    extends ComponentSupport
    implements Resource
{
  /**
   * The predicate is negated so that it flags bad entries. A string fails the anchored pattern
   * when it is empty or holds any character outside 0-9 and lowercase a-f, so uppercase hex is
   * rejected as well as non-hex letters.
   */
  private static final Predicate<String> isNotHexadecimal = Pattern
      .compile("^[a-f0-9]+$")
      .asPredicate()
      .negate();

  static final String RESOURCE_URI = "internal/clm/";

  /**
   * A Jackson ObjectReader is immutable, so this one instance serves every request handled by the
   * singleton.
   */
  private final ObjectReader reader = new ObjectMapper().readerFor(ComponentIdentifier.class);

  private final ClmSearchService clmSearchService;

  private final AssetIdentificationService assetIdentificationService;

  @Inject
  public ClmIdentificationResource(final ClmSearchService clmSearchService,
                                   final AssetIdentificationService assetIdentificationService)
  {
    this.clmSearchService = checkNotNull(clmSearchService);
    this.assetIdentificationService = checkNotNull(assetIdentificationService);
  }

  /**
   * The whole list is logged, and a single bad entry fails the entire request.
   */
  private void validate(final List<String> hashes) {
    if (hashes.stream().anyMatch(isNotHexadecimal)) {
      // somebody attempted to search on non hex characters, so the query is rejected
      log.warn("Request for identification of non-hexidecimal hash: {}", hashes);
      throw new WebApplicationException("Request for identification of non-hexidecimal hash", BAD_REQUEST);
    }
  }

  @Path("identification")
  @POST
  @RequiresAuthentication
  public List<ComponentDetails> identify(@NotEmpty List<String> hashes) {
    // Returning here, before validation and the search, keeps the search service from reading the
    // first element of an empty list, which its identify method does unconditionally.
    if (hashes.isEmpty()) {
      return Collections.emptyList();
    }

    validate(hashes);

    return clmSearchService.identify(hashes);
  }

  @Path("versions")
  @GET
  @RequiresAuthentication
  public List<ComponentDetails> getVersions(@NotNull @QueryParam("identifier") final String identifierString,
                                            @QueryParam("hash") final String hash)
  {
    // Any parse or validation failure leaves readIdentifier as a 400 before the format is checked.
    ComponentIdentifier identifier = readIdentifier(identifierString);
    // The search service repeats this format check; rejecting here gives the same 400 without
    // building a query.
    if (assetIdentificationService.isSupportedFormat(identifier.getFormat())) {
      return clmSearchService.getVersions(identifier, hash);
    }
    throw new WebApplicationException("Unsupported format: " + identifier.getFormat(), BAD_REQUEST);
  }

  private ComponentIdentifier readIdentifier(final String identifierString) {
    ComponentIdentifier identifier = null;

    try {
      identifier = reader.readValue(identifierString);

      //validate the provided ComponentIdentifier
      identifier.validate();
    }
    catch (IOException e) {
      log.error("An error occurred deserializing ComponentIdentifier {}", identifierString, e);
      throw new WebApplicationException("An error occurred deserializing the ComponentIdentifier", BAD_REQUEST);
    }
    catch (InvalidComponentIdentifierException e) {
      // identifier holds the parsed value here, because validate only runs after readValue has
      // assigned it.
      log.error("Request with an invalid ComponentIdentifier {}", identifier, e);
      throw new WebApplicationException(
          "The provided ComponentIdentifier is invalid. " + e.getMessage(), BAD_REQUEST);
    }

    return identifier;
  }
}
