/*
 * Exposes a singleton documentation bundle for this plugin, passing the injected plugin to the
 * inherited Nexus support class, which supplies all behavior.
 */
package com.telralix.nexus.clm.internal;

import com.telralix.nexus.clm.ClmPlugin;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.plugins.rest.NexusDocumentationBundleSupport;

@Named
@Singleton
public class NexusDocumentationBundleImpl
    extends NexusDocumentationBundleSupport
{
  @Inject
  protected NexusDocumentationBundleImpl(final ClmPlugin plugin) {
    super(plugin);
  }
}
