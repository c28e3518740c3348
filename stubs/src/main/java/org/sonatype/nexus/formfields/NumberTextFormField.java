/* Stand-in for the host's (Nexus) NumberTextFormField: form field for a number. */
package org.sonatype.nexus.formfields;

public class NumberTextFormField
    extends FormField
{
  public NumberTextFormField(final String id, final String label, final String helpText, final boolean mandatory) {
    super(id, label, helpText, mandatory);
  }
}
