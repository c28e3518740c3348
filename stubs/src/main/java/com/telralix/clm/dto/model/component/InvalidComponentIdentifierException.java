/* Stand-in for the IQ Server client library: a component identifier fails validation. */
package com.telralix.clm.dto.model.component;

public class InvalidComponentIdentifierException
    extends Exception
{
  public InvalidComponentIdentifierException(final String message) {
    super(message);
  }
}
