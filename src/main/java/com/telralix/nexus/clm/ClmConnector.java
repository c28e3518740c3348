/*
 * Connects the plugin to the CLM capability kept in the Nexus capability registry and builds HTTP
 * client settings from it. The configuration, enabled and active queries and configure all look up
 * the first registered capability of the CLM type, returning null or false from the queries when
 * none exists. configure either updates that capability or adds a new one from the configuration's
 * map. getRestConfiguration turns the stored settings into a RestClientConfiguration whose client
 * provider builds an HttpClientBuilder through HttpClientManager each time it is asked, adding
 * credentials only for user/password authentication.
 */
package com.telralix.nexus.clm;

import com.google.common.base.Preconditions;
import com.telralix.insight.rm.rest.RestClientConfiguration;
import com.telralix.nexus.clm.internal.capability.ClmCapability;
import com.telralix.nexus.clm.internal.capability.ClmCapabilityDescriptor;

import java.io.IOException;
import java.util.Optional;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.WebApplicationException;

import org.apache.http.impl.client.HttpClientBuilder;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.goodies.common.Time;
import org.sonatype.nexus.capability.CapabilityReference;
import org.sonatype.nexus.capability.CapabilityReferenceFilterBuilder;
import org.sonatype.nexus.capability.CapabilityRegistry;
import org.sonatype.nexus.httpclient.HttpClientManager;
import org.sonatype.nexus.httpclient.HttpClientPlan;
import org.sonatype.nexus.httpclient.PreemptiveAuthHttpRequestInterceptor;
import org.sonatype.nexus.httpclient.config.ConfigurationCustomizer;
import org.sonatype.nexus.httpclient.config.ConnectionConfiguration;
import org.sonatype.nexus.httpclient.config.HttpClientConfiguration;
import org.sonatype.nexus.httpclient.config.UsernameAuthenticationConfiguration;
import org.sonatype.nexus.security.PasswordHelper;

/**
 * Nexus CLM connector.
 */
@Named
@Singleton
public class ClmConnector
    extends ComponentSupport
{

  /**
   * Source of the capability whose settings this connector reads and writes.
   */
  private final CapabilityRegistry capabilityRegistry;

  private final HttpClientManager httpClientManager;

  /**
   * Decrypts the stored password before it is placed into the HTTP client credentials.
   */
  private final PasswordHelper passwordHelper;

  @Inject
  public ClmConnector(final CapabilityRegistry capabilityRegistry,
                      final HttpClientManager httpClientManager,
                      final PasswordHelper passwordHelper)
  {
    this.capabilityRegistry = Preconditions.checkNotNull(capabilityRegistry);
    this.httpClientManager = Preconditions.checkNotNull(httpClientManager);
    this.passwordHelper = Preconditions.checkNotNull(passwordHelper);
  }

  /**
   * Get the capability configuration.
   */
  @Nullable
  public ClmConfiguration getConfiguration() {
    // Returns null when no CLM capability is registered; otherwise the config held by the
    // ClmCapability behind the reference.
    return getClmCapabilityReference()
        .map(capabilityReference -> capabilityReference.capabilityAs(ClmCapability.class).getConfig())
        .orElse(null);
  }

  /**
   * Test if the connector is configured.
   */
  public boolean isConfigured() {
    // True only when a capability exists and its config is non-null; its enabled flag and active
    // state play no part.
    if (getConfiguration() != null) {
      return true;
    }
    return false;
  }

  /**
   * Test if the capability is active.
   */
  public boolean isActive() {
    // Active is the capability context's runtime state, which is tracked separately from enabled;
    // with no capability the result is false.
    return getClmCapabilityReference()
        .map(capabilityReference -> capabilityReference.context().isActive())
        .orElse(false);
  }

  /**
   * Test if the capability is enabled.
   */
  public boolean isEnabled() {
    return getClmCapabilityReference()
        .map(capabilityReference -> capabilityReference.context().isEnabled())
        .orElse(false);
  }

  /**
   * Update the capability configuration.
   */
  public ClmConnector configure(final ClmConfiguration configuration, @Nullable final Boolean enabled)
      throws IOException
  {
    Optional<? extends CapabilityReference> capabilityReference = getClmCapabilityReference();
    if (capabilityReference.isPresent()) {
      CapabilityReference reference = capabilityReference.get();
      // Keeps the existing id and notes; a null enabled keeps the current enabled flag, so callers
      // can change settings without toggling the capability.
      capabilityRegistry.update(reference.context().id(),
          enabled != null ? enabled : reference.context().isEnabled(),
          reference.context().notes(),
          configuration.asMap());
    }
    else {
      // No capability yet: one is added with no notes, enabled unless the caller passed false.
      capabilityRegistry.add(ClmCapabilityDescriptor.TYPE,
          enabled != null ? enabled : true,
          null,
          configuration.asMap());
    }
    return this;
  }

  private Optional<CapabilityReference> getClmCapabilityReference() {
    // If the registry holds several capabilities of this type, only the first in the returned
    // collection is used.
    return capabilityRegistry.get(CapabilityReferenceFilterBuilder.capabilities()
        .withType(ClmCapabilityDescriptor.TYPE)).stream().findFirst();
  }

  /**
   * Returns a configuration for the rest client based on the stored configuration
   *
   * @return A RestClientConfiguration object
   */
  public RestClientConfiguration getRestConfiguration() {
    ClmConfiguration config = getConfiguration();
    // Fails with IllegalStateException before any client is built when nothing is configured.
    Preconditions.checkState(config != null, "IQ Server has not been configured");

    if (ClmAuthenticationType.PKI == config.getAuthenticationType()) {
      // PKI sends no username or password, so the client is built without an authentication
      // section.
      return getRestConfiguration(config.getUrl(), config.getUseTrustStore(), config.getTimeout());
    }

    try {
      // The stored password goes through passwordHelper.decrypt; any failure while building this
      // configuration is logged and rethrown as an HTTP 500 WebApplicationException.
      return getRestConfiguration(
          config.getUrl(), config.getUseTrustStore(), config.getTimeout(),
          config.getUsername(), passwordHelper.decrypt(config.getPassword()));
    }
    catch (Exception e) {
      log.error("Failed to decrypt IQ Server password.", e);
      throw new WebApplicationException(e, 500);
    }
  }

  public RestClientConfiguration getRestConfiguration(final String url,
                                                      final boolean useTrustStore,
                                                      final Integer timeout)
  {
    // Variant without credentials, also used for PKI; a null timeout leaves the connection timeout
    // unset.
    return getRestConfiguration(url, useTrustStore, timeout, null, null);
  }

  public RestClientConfiguration getRestConfiguration(final String url,
                                                      final boolean useTrustStore,
                                                      final Integer timeout,
                                                      final String username,
                                                      final String password)
  {
    // A provider is stored rather than a client, so the HTTP client is only built when
    // createHttpClient is called on it.
    RestClientConfiguration result = new RestClientConfiguration();
    result.setServerUrl(url);
    result.setHttpClientProvider(getHttpClientProvider(useTrustStore, timeout, username, password));
    return result;
  }

  RestClientConfiguration.HttpClientProvider getHttpClientProvider(final boolean useTrustStore,
                                                                   final Integer timeout,
                                                                   final String username,
                                                                   final String password) {
    // The anonymous provider captures these arguments, and each createHttpClient call builds a
    // fresh HttpClientConfiguration from them.
    return new RestClientConfiguration.HttpClientProvider() {
      @Override
      public HttpClientBuilder createHttpClient(final RestClientConfiguration restClientConfiguration) {
        HttpClientConfiguration configuration = new HttpClientConfiguration();
        // Authentication is attached only when a username is given; with a username, a null
        // password is passed through unchanged.
        if (username != null) {
          UsernameAuthenticationConfiguration authentication = new UsernameAuthenticationConfiguration();
          authentication.setUsername(username);
          authentication.setPassword(password);
          configuration.setAuthentication(authentication);
        }

        ConnectionConfiguration connection = new ConnectionConfiguration();
        configuration.setConnection(connection);

        connection.setUseTrustStore(useTrustStore);

        // Cookies are turned on for every connection built here.
        connection.setEnableCookies(true);

        // NOTE: timeout is in seconds
        if (timeout != null) {
          // For example a timeout of 30 becomes Time.seconds(30); with a null timeout no timeout
          // is set on the connection configuration.
          connection.setTimeout(Time.seconds(timeout));
        }

        return httpClientManager.prepare(new ConfigurationCustomizer(configuration) {
          @Override
          public void customize(final HttpClientPlan plan) {
            // The base customizer applies the HttpClientConfiguration built above first, so the
            // two extra settings below are layered on top of it.
            super.customize(plan);

            // NOTE: Picks up JVM system properties for the client
            plan.getClient().useSystemProperties();

            // NOTE: Send credentials preemptively
            plan.getClient().addInterceptorFirst(new PreemptiveAuthHttpRequestInterceptor());
          }
        });
      }
    };
  }
}
