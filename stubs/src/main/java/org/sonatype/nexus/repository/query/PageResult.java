/* Stand-in for the host's (Nexus) browse page: one page of results and the total count over all pages. */
package org.sonatype.nexus.repository.query;

import java.util.List;

public record PageResult<T>(long total, List<T> results)
{
  public long getTotal() {
    return total;
  }

  public List<T> getResults() {
    return results;
  }
}
