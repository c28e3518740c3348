package com.telralix.nexus.clm.internal;

import com.telralix.nexus.clm.ClmPlugin;
import com.telralix.nexus.pluginkit.support.NexusDocumentationBundleSupport;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.sisu.goodies.i18n.I18N;
import org.sonatype.sisu.goodies.i18n.MessageBundle;

@SuppressWarnings("ALL")
@Named @Singleton
public class ClmDocumentationResourceBundle extends NexusDocumentationBundleSupport
{
  /**
   * The text comes from a message bundle, so the default message below applies only when no
   * localized resource overrides it.
   */
  private static final Messages messages = I18N.create(Messages.class);

  @Inject
  protected ClmDocumentationResourceBundle(final ClmPlugin plugin) {
    // The plugin reference is passed to the support base class, which ties this documentation
    // bundle to the plugin.
    super(plugin);
  }

  @Override
  public String getDescription() {
    return messages.description();
  }

  private interface Messages extends MessageBundle
  {
    @DefaultMessage("CLM Plugin API")
    String description();
  }
}
