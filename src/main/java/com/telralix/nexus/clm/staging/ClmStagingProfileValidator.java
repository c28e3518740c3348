/*
 * Validates a staging profile's CLM application id when one is present. It asks the connector for
 * the id. A blank id passes with an empty response. A set id fails when no CLM server is
 * configured; otherwise the id is checked against the server through a REST client, and any
 * exception becomes one validation error on the CLM application id field.
 */
package com.telralix.nexus.clm.staging;

import com.google.common.base.Preconditions;
import com.telralix.insight.rm.rest.RestClientFactory;
import com.telralix.nexus.clm.ClmConnector;
import com.telralix.nexus.staging.persist.model.CProfile;
import com.telralix.nexus.staging.rest.profile.ProfileValidator;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.commons.lang.StringUtils;
import org.sonatype.configuration.validation.ValidationMessage;
import org.sonatype.configuration.validation.ValidationResponse;

/**
 * Validator for Staging Profiles.
 * If CLM server is configured and staging profile has CLM application id set
 * then CLM application id is validated with CLM server.
 */
@Named
@Singleton
public class ClmStagingProfileValidator
    implements ProfileValidator
{
  /**
   * Evaluates to "properties.CLMApplicationID", so errors attach to the profile property holding
   * the id.
   */
  public static final String KEY = "properties." + ClmDynamicRuleSet.CLM_APPLICATION_ID;

  private final ClmConnector clmConnector;

  @Inject
  public ClmStagingProfileValidator(final ClmConnector clmConnector) {
    // Fails at construction instead of on the first validation.
    this.clmConnector = Preconditions.checkNotNull(clmConnector);
  }

  @Override
  public ValidationResponse validateProfile(final CProfile profile) {
    ValidationResponse response = new ValidationResponse();
    final String appId = clmConnector.findApplicationId(profile);
    // Null, empty and whitespace-only ids skip every check, so the response carries no errors.
    if (StringUtils.isNotBlank(appId)) {
      // Only the configured state is tested here; whether CLM is enabled is not checked at
      // validation time.
      if (!clmConnector.isConfigured()) {
        response.addValidationError(new ValidationMessage(KEY,
            "CLM server has not been configured, CLM Application ID cannot be applied without a server."));
      }
      else {
        try {
          // A new client is built per call, so each validation makes a fresh request to the server
          // for this application id.
          new RestClientFactory().forConfiguration(clmConnector.getRestConfiguration())
              .forApplication(appId)
              .validateApplicationId();
        }
        catch (IOException e) { // NOSONAR
          // I/O failures report the exception message as is, without the server URL.
          response.addValidationError(new ValidationMessage(KEY, e.getMessage()));
        }
        // error validating the application is most likely a configuration issue with the server.
        catch (Exception e) {
          // Every other exception names the server URL from the connector configuration next to
          // its message.
          response.addValidationError(new ValidationMessage(KEY,
              String.format("Unable to validate application on CLM Server %s: %s",
                  clmConnector.getConfiguration().getUrl(), e.getMessage())));
        }
      }
    }
    return response;
  }

}
