/* Stand-in for the host's (Nexus) browse query options: name filter, sort, start, limit and the id to resume after. */
package org.sonatype.nexus.repository.query;

import javax.annotation.Nullable;

public record QueryOptions(@Nullable String filter, String sortProperty, String sortDirection, Integer start,
                           Integer limit, @Nullable String lastId)
{
}
