/*
 * Serves reading and updating of the CLM server settings at /clm. GET copies the connector's
 * stored configuration into a transfer object and puts a placeholder in place of the password, so
 * the real value is never returned. POST builds a new configuration from the posted object and
 * tests it against the server. Only if that test passes does it hand the configuration to the
 * connector, and it then returns the same view GET produces. A posted placeholder means the
 * password is unchanged, so a form can be resubmitted as received.
 */
package com.telralix.nexus.clm.rest;

import com.telralix.insight.rm.rest.RestClientFactory;
import com.telralix.nexus.clm.ClmAuthenticationType;
import com.telralix.nexus.clm.ClmConfiguration;
import com.telralix.nexus.clm.ClmConnector;
import com.telralix.nexus.clm.model.ClmConfigurationXO;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.configuration.validation.InvalidConfigurationException;
import org.sonatype.nexus.security.PasswordHelper;
import org.sonatype.plexus.components.cipher.PlexusCipherException;
import org.sonatype.sisu.siesta.common.Resource;
import org.sonatype.sisu.siesta.common.error.WebApplicationMessageException;
import org.sonatype.sisu.siesta.common.validation.ValidationErrorsException;

/**
 * CLM Configuration Resource.
 */
@Named
@Singleton
@Path("/clm")
public class ClmConfigurationResource
    implements Resource
{

  public static final String FAKE_PASSWORD = "--FAKE-PASSWORD--";
  
  private static final Logger log = LoggerFactory.getLogger(ClmConfigurationResource.class);

  /**
   * Field key for the validation error, so a failed server check is reported against the URL.
   */
  public static final String CLM_SERVER_URL_ID = "url";

  public static final String LINE_SEP = System.getProperty("line.separator");

  private final ClmConnector clmConnector;

  private final PasswordHelper passwordHelper;

  @Inject
  public ClmConfigurationResource( final ClmConnector clmConnector,
                                   final PasswordHelper passwordHelper)
  {
    this.clmConnector = clmConnector;
    this.passwordHelper = passwordHelper;

  }

  /**
   * Retrieve CLM configuration.
   *
   * @return CLM configuration.
   */
  @GET
  @Produces({"application/json", "application/xml"})
  @RequiresPermissions("nexus:settings")
  public ClmConfigurationXO getClmConfiguration() {
    ClmConfiguration config = clmConnector.getConfiguration();
    // A null configuration means nothing has been saved yet, and it is reported as 404.
    if (config == null) {
      throw new WebApplicationMessageException(Response.Status.NOT_FOUND, "CLM server has not been configured");
    }

    ClmConfigurationXO clmConfigurationXO = new ClmConfigurationXO();
    clmConfigurationXO.setUrl(config.getUrl());
    clmConfigurationXO.setTimeout(config.getTimeout());
    clmConfigurationXO.setProperties(config.getPropertiesAsString());
    // The enabled flag is read from the connector, not from the stored configuration.
    clmConfigurationXO.setEnabled(clmConnector.isEnabled());
    clmConfigurationXO.setUsername(config.getUsername());
    clmConfigurationXO.setPassword(FAKE_PASSWORD);
    
    return clmConfigurationXO;
  }

  /**
   * Update CLM configuration.
   *
   * @param clmConfigurationXO the CLM configuration
   */
  @POST
  @Consumes ({ "application/json", "application/xml" })
  @Produces ({ "application/json", "application/xml" })
  @RequiresPermissions("nexus:settings")
  public ClmConfigurationXO doPost(final ClmConfigurationXO clmConfigurationXO ) throws ValidationErrorsException, InvalidConfigurationException, IOException, PlexusCipherException {
    log.debug("Received POST with url: {}", clmConfigurationXO.getUrl());

    ClmConfiguration configuration = new ClmConfiguration()
        .withAuthenticationType(ClmAuthenticationType.USER)
        .withUsername(clmConfigurationXO.getUsername())
        .withPassword(FAKE_PASSWORD.equals(clmConfigurationXO.getPassword())? clmConnector.getConfiguration().getPassword() : passwordHelper.encrypt(clmConfigurationXO.getPassword()))
        .withUrl(clmConfigurationXO.getUrl())
        .withTimeout(clmConfigurationXO.getTimeout())
        .withProperties(clmConfigurationXO.getProperties());

    // The posted settings are validated before they are saved, so refused settings never take effect.
    ValidationErrorsException validations = new ValidationErrorsException();
    try {
      // The connection test needs the plain password, so it decrypts it; only the encrypted form
      // goes into the saved configuration.
      new RestClientFactory().forConfiguration(clmConnector.getRestConfiguration(configuration.getUrl(),
          configuration.getUseTrustStore(), configuration.getTimeout(), configuration.getUsername(),
          passwordHelper.decrypt(configuration.getPassword()))).validateConfiguration();
    }
    catch (Exception e) {
      // Any exception, including a decryption failure, becomes one error on the URL field. Markup
      // in the server's message is escaped before it reaches the client.
      String message = String.format("Unable to validate CLM Server %s: %s", clmConfigurationXO.getUrl(), StringEscapeUtils.escapeHtml(e.getMessage()));
      validations.withError(CLM_SERVER_URL_ID, message);
    }
    if (validations.hasValidationErrors()) {
      throw validations;
    }

    // The enabled flag comes from the posted object, not from the validated configuration.
    clmConnector.configure(configuration, clmConfigurationXO.getEnabled());

    // Re-reads through the connector, so the response shows what was stored and masks the password
    // again.
    return getClmConfiguration();
  }
}
