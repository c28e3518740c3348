/* Stand-in for the host's (Nexus) Orient query builder: a where clause with :parameters and a suffix. */
package org.sonatype.nexus.repository.storage;

import java.util.HashMap;
import java.util.Map;

public class Query
{
  private final String where;

  private final Map<String, Object> parameters;

  private final String querySuffix;

  private Query(final String where, final Map<String, Object> parameters, final String querySuffix) {
    this.where = where;
    this.parameters = parameters;
    this.querySuffix = querySuffix;
  }

  public static Builder builder() {
    return new Builder();
  }

  public String getWhere() {
    return where;
  }

  public Map<String, Object> getParameters() {
    return parameters;
  }

  public String getQuerySuffix() {
    return querySuffix;
  }

  public static class Builder
  {
    private final StringBuilder where = new StringBuilder();

    private final Map<String, Object> parameters = new HashMap<>();

    private String suffix;

    public Builder where(final String fragment) {
      where.append(fragment);
      return this;
    }

    public Builder eq(final Object value) {
      String name = "p" + parameters.size();
      parameters.put(name, value);
      where.append(" = :").append(name);
      return this;
    }

    public Builder suffix(final String suffix) {
      this.suffix = suffix;
      return this;
    }

    public Query build() {
      return new Query(where.toString(), parameters, suffix);
    }
  }
}
