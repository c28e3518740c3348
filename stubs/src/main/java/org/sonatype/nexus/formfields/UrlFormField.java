/* Stand-in for the host's (Nexus) UrlFormField: form field for a URL. */
package org.sonatype.nexus.formfields;

public class UrlFormField
    extends FormField
{
  public UrlFormField(final String id, final String label, final String helpText, final boolean mandatory) {
    super(id, label, helpText, mandatory);
  }
}
