/* Stand-in for the host's (Nexus) marker of REST resources. */
package org.sonatype.nexus.rest;

public interface Resource
{
}
