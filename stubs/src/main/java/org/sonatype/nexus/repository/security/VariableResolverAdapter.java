/* Stand-in for the host's (Nexus) variable resolver adapter: makes the variables content selectors and permissions use. */
package org.sonatype.nexus.repository.security;

public interface VariableResolverAdapter
{
}
