/*
 * Identifies the plugin to Nexus as a named singleton created eagerly at startup, and holds its
 * Maven coordinates plus the prefixes for IDs and REST paths.
 */
package com.telralix.nexus.clm;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.sisu.EagerSingleton;
import org.jetbrains.annotations.NonNls;
import org.sonatype.nexus.plugin.PluginIdentity;

/**
 * CLM plugin identity.
 */
@Named
@EagerSingleton
public class ClmPlugin
    extends PluginIdentity
{
  @NonNls
  public static final String ID_PREFIX = "clm";

  @NonNls
  public static final String GROUP_ID = "com.telralix.nexus.plugins";

  @NonNls
  public static final String ARTIFACT_ID = "nexus-clm-plugin";

  @NonNls
  public static final String REST_PREFIX = "/clm";

  @Inject
  public ClmPlugin() throws Exception {
    // The identity is built from the group and artifact constants alone.
    super(GROUP_ID, ARTIFACT_ID);
  }
}
