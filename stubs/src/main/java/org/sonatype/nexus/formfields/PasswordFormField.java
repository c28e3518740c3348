/* Stand-in for the host's (Nexus) PasswordFormField: form field for a password. */
package org.sonatype.nexus.formfields;

public class PasswordFormField
    extends FormField
{
  public PasswordFormField(final String id, final String label, final String helpText, final boolean mandatory) {
    super(id, label, helpText, mandatory);
  }
}
