/* Stand-in for the maker's SSL plug-in trust store key: names the trust store a request should use, set as the
 * HTTP context attribute HTTP_CTX_KEY. */
package com.telralix.nexus.ssl.model;

public interface TrustStoreKey
{
  String HTTP_CTX_KEY = TrustStoreKey.class.getName();
}
