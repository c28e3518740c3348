/* Stand-in for the host's (Nexus) StringTextFormField: form field for a text. */
package org.sonatype.nexus.formfields;

public class StringTextFormField
    extends FormField
{
  public StringTextFormField(final String id, final String label, final String helpText, final boolean mandatory) {
    super(id, label, helpText, mandatory);
  }
}
