/* Stand-in for the host's (Nexus) repository type: "proxy", "hosted" or "group". */
package org.sonatype.nexus.repository;

public record Type(String value)
{
  public String getValue() {
    return value;
  }
}
