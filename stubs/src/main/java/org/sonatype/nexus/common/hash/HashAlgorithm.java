/* Stand-in for the host's (Nexus) hash algorithms: the checksums the storage keeps for each asset. */
package org.sonatype.nexus.common.hash;

import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

@SuppressWarnings("deprecation")
public enum HashAlgorithm
{
  MD5(Hashing.md5()),
  SHA1(Hashing.sha1()),
  SHA256(Hashing.sha256()),
  SHA512(Hashing.sha512());

  private final HashFunction function;

  HashAlgorithm(final HashFunction function) {
    this.function = function;
  }

  public HashFunction function() {
    return function;
  }
}
