/* Stand-in for the host's (Nexus) contributed handler: a handler every repository's view runs before its own. */
package org.sonatype.nexus.repository.view.handlers;

import org.sonatype.nexus.repository.view.Handler;

public interface ContributedHandler
    extends Handler
{
}
