/*
 * Supplies the CLM plugin's documentation bundle. The injected plugin goes to the support
 * superclass, and the description text comes from a message bundle rather than a literal string.
 */
package com.telralix.nexus.clm.internal;

import com.telralix.nexus.clm.ClmPlugin;
import com.telralix.nexus.pluginkit.support.NexusDocumentationBundleSupport;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.sisu.goodies.i18n.I18N;
import org.sonatype.sisu.goodies.i18n.MessageBundle;

/**
 * A collection of reusable documentation resources for the CLM Plugin.
 */
@Named
@Singleton
public class ClmDocumentationResourceBundle
    extends NexusDocumentationBundleSupport
{

  private static final Messages messages = I18N.create(Messages.class);

  @Inject
  protected ClmDocumentationResourceBundle(final ClmPlugin plugin) {
    super(plugin);
  }

  @Override
  public String getDescription() {
    return messages.description();
  }

  private static interface Messages
      extends MessageBundle
  {

    @DefaultMessage("CLM Plugin API")
    String description();

  }
}
