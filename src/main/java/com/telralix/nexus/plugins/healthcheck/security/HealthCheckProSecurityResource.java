/*
 * Points the static security resource loader at a classpath XML file that declares this plugin's
 * security configuration, returned unchanged by the one path getter.
 */
package com.telralix.nexus.plugins.healthcheck.security;

import javax.inject.Named;

import org.sonatype.security.realms.tools.AbstractStaticSecurityResource;
import org.sonatype.security.realms.tools.StaticSecurityResource;

/**
 * XML security resource provider.
 *
 */
@Named("HealthCheckProSecurityResource")
public class HealthCheckProSecurityResource
  extends AbstractStaticSecurityResource
  implements StaticSecurityResource
{

  public String getResourcePath() {
    return "/META-INF/nexus-healthcheck-pro-plugin-security.xml";
  }

}
