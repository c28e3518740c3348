/* Stand-in for the host's (Nexus) repository: name, format, type and the facets attached to it. */
package org.sonatype.nexus.repository;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

public class Repository
{
  private final String name;

  private final Format format;

  private final Type type;

  private final List<Object> facets = new CopyOnWriteArrayList<>();

  public Repository(final String name, final String format, final String type) {
    this.name = name;
    this.format = new Format(format);
    this.type = new Type(type);
  }

  public String getName() {
    return name;
  }

  public Format getFormat() {
    return format;
  }

  public Type getType() {
    return type;
  }

  public void attach(final Object facet) {
    facets.add(facet);
  }

  public <T> T facet(final Class<T> type) {
    return optionalFacet(type)
        .orElseThrow(() -> new IllegalStateException("Repository " + name + " has no " + type.getSimpleName()));
  }

  public <T> Optional<T> optionalFacet(final Class<T> type) {
    return facets.stream().filter(type::isInstance).map(type::cast).findFirst();
  }

  @Override
  public String toString() {
    return name + " (" + format.getValue() + " " + type.getValue() + ")";
  }
}
