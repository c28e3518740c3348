/* Stand-in for the host's (Nexus) RepositoryCombobox: form field choosing a repository, limited to repositories
   with any of the given facets. */
package org.sonatype.nexus.formfields;

import java.util.List;

public class RepositoryCombobox
    extends FormField
{
  public List<Class<?>> facets = List.of();

  public RepositoryCombobox(final String id, final String label, final String helpText, final boolean mandatory) {
    super(id, label, helpText, mandatory);
  }

  public RepositoryCombobox includingAnyOfFacets(final Class<?>... facets) {
    this.facets = List.of(facets);
    return this;
  }
}
