/*
 * Describes a capability type for SSL keys. It supplies the type, a display name from a message
 * bundle, and a validator enforcing uniqueness per this type. It has no form fields, renders its
 * about text from a template and is tagged under the Security category.
 */
package com.telralix.nexus.clm.internal.capability;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.capability.support.CapabilityDescriptorSupport;
import org.sonatype.nexus.formfields.FormField;
import org.sonatype.nexus.plugins.capabilities.CapabilityType;
import org.sonatype.nexus.plugins.capabilities.Tag;
import org.sonatype.nexus.plugins.capabilities.Taggable;
import org.sonatype.nexus.plugins.capabilities.Validator;
import org.sonatype.sisu.goodies.i18n.I18N;
import org.sonatype.sisu.goodies.i18n.MessageBundle;

/**
 * SSL CLM capability descriptor.
 */
@Named(ClmSSLCapabilityDescriptor.TYPE_ID)
@Singleton
public class ClmSSLCapabilityDescriptor
    extends CapabilityDescriptorSupport
    implements Taggable
{
  public static final String TYPE_ID = "ssl.key.clm";
  /**
   * Built once from TYPE_ID, so type() and the uniqueness validator refer to the same type value.
   */
  public static final CapabilityType TYPE = CapabilityType.capabilityType(TYPE_ID);

  /**
   * The bundle's default text is the name shown when no translation replaces it.
   */
  private static final Messages messages = I18N.create(Messages.class);

  private static interface Messages
      extends MessageBundle
  {
    @DefaultMessage("SSL: CLM")
    String name();
  }

  @Override
  public Validator validator() {
    return validators().capability().uniquePer(TYPE);
  }

  @Override
  public CapabilityType type() {
    return TYPE;
  }

  @Override
  public String name() {
    return messages.name();
  }

  @Override
  public List<FormField> formFields() {
    // A new empty list on each call: this capability has no user-configurable fields.
    return Lists.newArrayList();
  }

  @Override
  protected String renderAbout() throws Exception {
    return render("ssl.key.clm-about.vm");
  }

  @Override
  public Set<Tag> getTags() {
    // The category tag places this capability with other security capabilities in tag-based
    // listings.
    return Tag.tags(Tag.categoryTag("Security"));
  }
}
