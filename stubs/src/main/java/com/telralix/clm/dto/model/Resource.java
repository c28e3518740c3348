/* Stand-in for the IQ Server client library: a resource fetched from IQ Server with its content type. */
package com.telralix.clm.dto.model;

public class Resource
{
  private final String contentType;

  private final byte[] data;

  public Resource(final String contentType, final byte[] data) {
    this.contentType = contentType;
    this.data = data;
  }

  public String getContentType() {
    return contentType;
  }

  public byte[] getData() {
    return data;
  }
}
