/* Stand-in for the host's (Nexus) deployment access: the id of this deployment, from the setting
 * nexus.deploymentId, else an id made once for the run. */
package org.sonatype.nexus.common.node;

import java.util.UUID;

import javax.inject.Named;
import javax.inject.Singleton;

@Named
@Singleton
public class DeploymentAccess
{
  private final String id = System.getProperty("nexus.deploymentId", UUID.randomUUID().toString());

  public String getId() {
    return id;
  }
}
