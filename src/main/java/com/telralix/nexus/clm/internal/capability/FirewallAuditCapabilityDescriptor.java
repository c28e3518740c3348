/*
 * Describes the firewall audit capability: its type id, name, IQ category tag, about template and
 * a two-field form that picks a repository and the quarantine flag. The repository property is
 * declared unique, and descriptor and capability are paired through the shared TYPE_ID injection
 * name.
 */
package com.telralix.nexus.clm.internal.capability;

import com.google.common.collect.Lists;
import com.telralix.nexus.clm.FirewallAuditCapabilityConfiguration;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.goodies.i18n.I18N;
import org.sonatype.goodies.i18n.MessageBundle;
import org.sonatype.nexus.capability.CapabilityDescriptorSupport;
import org.sonatype.nexus.capability.CapabilityType;
import org.sonatype.nexus.capability.Tag;
import org.sonatype.nexus.capability.Taggable;
import org.sonatype.nexus.formfields.CheckboxFormField;
import org.sonatype.nexus.formfields.FormField;
import org.sonatype.nexus.formfields.RepositoryCombobox;
import org.sonatype.nexus.repository.proxy.ProxyFacet;

import static org.sonatype.nexus.capability.Tag.categoryTag;
import static org.sonatype.nexus.capability.Tag.tags;

/**
 * Firewall audit {@link CapabilityDescriptor}.
 */
@Named(FirewallAuditCapabilityDescriptor.TYPE_ID)
@Singleton
public class FirewallAuditCapabilityDescriptor
    extends CapabilityDescriptorSupport<FirewallAuditCapabilityConfiguration>
    implements Taggable
{
  /**
   * Used as the injection name of both this descriptor and FirewallAuditCapability, and as the id
   * behind TYPE.
   */
  public static final String TYPE_ID = "firewall.audit";

  public static final CapabilityType TYPE = CapabilityType.capabilityType(TYPE_ID);

  /**
   * Declares repository as the property whose value must differ between capabilities of this type.
   */
  private static final Set<String> UNIQUE_PROPERTIES = Collections.singleton("repository");

  /**
   * {@link FirewallAuditCapabilityDescriptor} <tt>NXRM</tt> {@link MessageBundle}.
   */
  private interface Messages
      extends MessageBundle
  {
    @DefaultMessage("IQ: Audit and Quarantine")
    String name();

    @DefaultMessage("Repository")
    String repositoryLabel();

    @DefaultMessage("Select a repository to be evaluated.")
    String repositoryHelp();

    @DefaultMessage("Quarantine")
    String quarantineLabel();

    @DefaultMessage("Enable Quarantine for repository. Note: If enabled and later disabled, all quarantined"
        + " components will be made available in the repository; those components cannot be re-quarantined.")
    String quarantineHelp();
  }

  private static final Messages messages = I18N.create(Messages.class);

  private final List<FormField> formFields;

  public FirewallAuditCapabilityDescriptor() {
    // The combobox offers only repositories that have a ProxyFacet and must be filled in;
    // quarantine is an optional checkbox.
    formFields = Lists.newArrayList(
        new RepositoryCombobox(
            "repository",
            messages.repositoryLabel(),
            messages.repositoryHelp(),
            FormField.MANDATORY
        ).includingAnyOfFacets(ProxyFacet.class),
        new CheckboxFormField(
            "quarantine",
            messages.quarantineLabel(),
            messages.quarantineHelp(),
            FormField.OPTIONAL
        )
    );
  }

  @Override
  protected Set<String> uniqueProperties() {
    // Returns the shared singleton set; the framework reads it when checking for duplicates.
    return UNIQUE_PROPERTIES;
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
    return formFields;
  }

  @Override
  protected String renderAbout() throws Exception {
    // The about text is rendered from the firewall.audit-about.vm template.
    return render("firewall.audit-about.vm");
  }

  @Override
  public Set<Tag> getTags() {
    return tags(categoryTag("IQ"));
  }
}
