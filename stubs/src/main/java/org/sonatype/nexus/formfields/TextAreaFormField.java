/* Stand-in for the host's (Nexus) TextAreaFormField: form field for a multi-line text. */
package org.sonatype.nexus.formfields;

public class TextAreaFormField
    extends FormField
{
  public TextAreaFormField(final String id, final String label, final String helpText, final boolean mandatory) {
    super(id, label, helpText, mandatory);
  }
}
