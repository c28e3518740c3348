/* Stand-in for the host's (Nexus) CheckboxFormField: form field for a checkbox. */
package org.sonatype.nexus.formfields;

public class CheckboxFormField
    extends FormField
{
  public CheckboxFormField(final String id, final String label, final String helpText, final boolean mandatory) {
    super(id, label, helpText, mandatory);
  }
}
