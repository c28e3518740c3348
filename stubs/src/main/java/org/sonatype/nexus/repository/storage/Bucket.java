/* Stand-in for the host's (Nexus) storage bucket: the part of the component database that holds one repository's content. */
package org.sonatype.nexus.repository.storage;

public record Bucket(String repositoryName)
{
}
