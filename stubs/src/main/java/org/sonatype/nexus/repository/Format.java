/* Stand-in for the host's (Nexus) repository format, e.g. "maven2", "npm", "nuget", "pypi". */
package org.sonatype.nexus.repository;

public record Format(String value)
{
  public String getValue() {
    return value;
  }
}
