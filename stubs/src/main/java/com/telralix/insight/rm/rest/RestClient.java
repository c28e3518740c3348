/* Stand-in for the IQ Server client library: the REST client API the plug-in calls. Failures: IOException on
   connection errors, HttpResponseException with the status code for non-2xx answers. */
package com.telralix.insight.rm.rest;

import com.telralix.clm.dto.model.Resource;
import com.telralix.clm.dto.model.component.FirewallIgnorePatterns;
import com.telralix.clm.dto.model.component.RepositoryComponentEvaluationData;
import com.telralix.clm.dto.model.component.RepositoryComponentEvaluationResultList;
import com.telralix.clm.dto.model.component.UnquarantinedComponents;
import com.telralix.clm.dto.model.repository.migration.MigrationStatus;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

public interface RestClient
{
  interface Base
  {
    void validateConfiguration() throws IOException;

    /** Application id to name. */
    Map<String, String> getApplications() throws IOException;

    /** Throws UnsupportedOperationException when IQ Server does not know the call. */
    FirewallIgnorePatterns getFirewallIgnorePatterns() throws IOException;

    Resource getResource(String path, Map<String, String[]> params) throws IOException, URISyntaxException;

    Repository forRepository(String instanceId, String repositoryName);

    FirewallMigration forFirewallMigration();
  }

  interface Repository
  {
    void setEnabled(boolean enabled) throws IOException;

    void setQuarantine(boolean enabled) throws IOException;

    RepositoryComponentEvaluationResultList evaluateComponents(List<RepositoryComponentEvaluationData> components,
                                                               String reason) throws IOException;

    void removeComponent(String pathname) throws IOException;

    /** Throws UnsupportedOperationException when IQ Server does not know the call. */
    UnquarantinedComponents getUnquarantinedComponents(long since) throws IOException;
  }

  interface FirewallMigration
  {
    void migrateRepositoryHistory(String nx2InstanceId, String nx2RepositoryId, String instanceId,
                                  String repositoryName) throws IOException;

    MigrationStatus getRepositoryMigrationState(String instanceId, String repositoryName) throws IOException;
  }
}
