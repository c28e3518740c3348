/*
 * Describes the IQ server configuration capability to the capability framework: its type id,
 * display name, category tag, about text and the form the user fills in. The form fields are built
 * once in the constructor from a static message bundle, whose labels and help texts default to the
 * annotated strings. formFields returns that same list on every call. createConfig wraps the
 * stored property map in a ClmConfiguration, the same way ClmCapability does, and both classes
 * share TYPE_ID as their injection name.
 */
package com.telralix.nexus.clm.internal.capability;

import com.google.common.collect.Lists;
import com.telralix.nexus.clm.ClmConfiguration;

import java.util.List;
import java.util.Map;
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
import org.sonatype.nexus.formfields.ComboboxFormField;
import org.sonatype.nexus.formfields.FormField;
import org.sonatype.nexus.formfields.NumberTextFormField;
import org.sonatype.nexus.formfields.PasswordFormField;
import org.sonatype.nexus.formfields.StringTextFormField;
import org.sonatype.nexus.formfields.TextAreaFormField;
import org.sonatype.nexus.formfields.UrlFormField;

import static org.sonatype.nexus.capability.Tag.categoryTag;
import static org.sonatype.nexus.capability.Tag.tags;

/**
 * CLM {@link CapabilityDescriptor}.
 */
@Named(ClmCapabilityDescriptor.TYPE_ID)
@Singleton
public class ClmCapabilityDescriptor
    extends CapabilityDescriptorSupport<ClmConfiguration>
    implements Taggable
{
  /**
   * Serves as the injection name of both this descriptor and ClmCapability, which pairs the two,
   * and as the id behind TYPE.
   */
  public static final String TYPE_ID = "clm";

  public static final CapabilityType TYPE = CapabilityType.capabilityType(TYPE_ID);

  /**
   * {@link ClmCapabilityDescriptor} <tt>NXRM</tt> {@link MessageBundle}.
   */
  private interface Messages
      extends MessageBundle
  {
    /**
     * Returned by name() and shown as the capability's display name.
     */
    @DefaultMessage("IQ: Server Configuration")
    String name();

    @DefaultMessage("URL")
    String urlLabel();

    @DefaultMessage("The address of your IQ Server")
    String urlHelp();

    @DefaultMessage("Use the Nexus truststore")
    String useTrustStoreLabel();

    @DefaultMessage("Authentication Method")
    String authenticationTypeLabel();

    @DefaultMessage("Username")
    String usernameLabel();

    @DefaultMessage("User with access to IQ Server")
    String usernameHelp();

    @DefaultMessage("Password")
    String passwordLabel();

    @DefaultMessage("Credentials for the IQ Server user")
    String passwordHelp();

    @DefaultMessage("Request Timeout")
    String timeoutLabel();

    @DefaultMessage("Seconds to wait for activity before stopping and retrying the connection. Leave blank to use the globally defined HTTP timeout")
    String timeoutHelp();

    @DefaultMessage("Properties")
    String propertiesLabel();

    @DefaultMessage("Additional properties to configure for IQ Server")
    String propertiesHelp();
  }

  private static final Messages messages = I18N.create(Messages.class);

  private final List<FormField> formFields;

  public ClmCapabilityDescriptor() {
    // Fields appear in this order. url and authenticationType are mandatory. authenticationType
    // takes its choices from the clm_CLM.authTypes store, using each record's type as the stored
    // id and its description as the shown name. useTrustStore and authenticationType get no help
    // text. The other fields are optional, and a blank timeout falls back to the global HTTP
    // timeout, as its help text says.
    formFields = Lists.newArrayList(
        new UrlFormField(
            "url",
            messages.urlLabel(),
            messages.urlHelp(),
            FormField.MANDATORY
        ),
        new CheckboxFormField(
            "useTrustStore",
            messages.useTrustStoreLabel(),
            null, FormField.OPTIONAL
        ),
        new ComboboxFormField(
            "authenticationType",
            messages.authenticationTypeLabel(),
            null,
            FormField.MANDATORY
        )
            .withStoreApi("clm_CLM.authTypes")
            .withIdMapping("type")
            .withNameMapping("description"),
        new StringTextFormField(
            "username",
            messages.usernameLabel(),
            messages.usernameHelp(),
            FormField.OPTIONAL
        ),
        new PasswordFormField(
            "password",
            messages.passwordLabel(),
            messages.passwordHelp(),
            FormField.OPTIONAL
        ),
        new NumberTextFormField(
            "timeout",
            messages.timeoutLabel(),
            messages.timeoutHelp(),
            FormField.OPTIONAL
        ),
        new TextAreaFormField(
            "properties",
            messages.propertiesLabel(),
            messages.propertiesHelp(),
            FormField.OPTIONAL
        )
    );
  }

  @Override
  protected ClmConfiguration createConfig(final Map<String, String> properties) {
    return new ClmConfiguration(properties);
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
    // Returns the list built in the constructor itself, not a new copy, so every caller sees the
    // same instance.
    return formFields;
  }

  @Override
  protected String renderAbout() throws Exception {
    // The about text is rendered from the clm-about.vm template.
    return render("clm-about.vm");
  }

  @Override
  public Set<Tag> getTags() {
    // Places this capability under the IQ category, the same tag the firewall audit descriptor
    // uses.
    return tags(categoryTag("IQ"));
  }
}
