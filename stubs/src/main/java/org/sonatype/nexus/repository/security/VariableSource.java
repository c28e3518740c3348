/* Stand-in for the host's (Nexus) variable source: the format and path of the content a permission is checked on. */
package org.sonatype.nexus.repository.security;

public record VariableSource(String format, String path)
{
}
