/* Stand-in for the host's (Nexus) blob reference: the id of a stored blob, as an asset holds it. */
package org.sonatype.nexus.blobstore.api;

public record BlobRef(String blobId)
{
}
