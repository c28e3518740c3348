/*
 * Builds REST clients from the connector's current REST configuration. The configuration is
 * fetched on every call, so each client reflects the settings at the time it is requested.
 * Repository clients are further scoped by this deployment's id and the repository name.
 */
package com.telralix.nexus.clm.internal;

import com.google.common.base.Preconditions;
import com.telralix.insight.rm.rest.RestClient;
import com.telralix.insight.rm.rest.RestClientFactory;
import com.telralix.nexus.clm.ClmConnector;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.nexus.common.node.DeploymentAccess;

/**
 * Provides REST clients.
 *
 */
@Named
public class RestClientProvider
{
  private final DeploymentAccess deploymentAccess;

  private final ClmConnector clmConnector;

  private final RestClientFactory restClientFactory;

  @Inject
  RestClientProvider(final RestClientFactory restClientFactory,
                     final DeploymentAccess deploymentAccess,
                     final ClmConnector clmConnector)
  {
    this.restClientFactory = Preconditions.checkNotNull(restClientFactory);
    this.deploymentAccess = Preconditions.checkNotNull(deploymentAccess);
    this.clmConnector = Preconditions.checkNotNull(clmConnector);
  }

  /**
   * Scopes the client to this deployment's id and the given repository name.
   */
  public RestClient.Repository getRepositoryClient(String repositoryName) {
    return restClientFactory.forConfiguration(clmConnector.getRestConfiguration())
        .forRepository(deploymentAccess.getId(), repositoryName);
  }

  /**
   * Client from the same configuration, without repository scoping.
   */
  public RestClient.FirewallMigration getFirewallMigrationClient() {
    return restClientFactory.forConfiguration(clmConnector.getRestConfiguration())
        .forFirewallMigration();
  }

  /**
   * Unscoped client built from the current configuration.
   */
  public RestClient.Base getBaseClient() {
    return restClientFactory.forConfiguration(clmConnector.getRestConfiguration());
  }
}
