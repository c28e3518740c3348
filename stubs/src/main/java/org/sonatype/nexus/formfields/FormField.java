/* Stand-in for the host's (Nexus) capability form field: a plain bean (id = property key, label, help text,
   mandatory); the registry refuses a blank mandatory property. */
package org.sonatype.nexus.formfields;

public abstract class FormField
{
  public static final boolean MANDATORY = true;

  public static final boolean OPTIONAL = false;

  public final String id;

  public final String label;

  public final String helpText;

  public final boolean mandatory;

  protected FormField(final String id, final String label, final String helpText, final boolean mandatory) {
    this.id = id;
    this.label = label;
    this.helpText = helpText;
    this.mandatory = mandatory;
  }
}
