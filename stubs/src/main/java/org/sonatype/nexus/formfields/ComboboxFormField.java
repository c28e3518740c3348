/* Stand-in for the host's (Nexus) ComboboxFormField: form field choosing from a store (store API, id and name
   mappings). */
package org.sonatype.nexus.formfields;

public class ComboboxFormField
    extends FormField
{
  public String storeApi;

  public String idMapping;

  public String nameMapping;

  public ComboboxFormField(final String id, final String label, final String helpText, final boolean mandatory) {
    super(id, label, helpText, mandatory);
  }

  public ComboboxFormField withStoreApi(final String storeApi) {
    this.storeApi = storeApi;
    return this;
  }

  public ComboboxFormField withIdMapping(final String idMapping) {
    this.idMapping = idMapping;
    return this;
  }

  public ComboboxFormField withNameMapping(final String nameMapping) {
    this.nameMapping = nameMapping;
    return this;
  }
}
