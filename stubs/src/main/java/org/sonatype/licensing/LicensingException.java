/* Stand-in for the licensing library's exception: thrown for every license call (no license is ever present). */
package org.sonatype.licensing;

public class LicensingException
    extends Exception
{
  public LicensingException(final String message) {
    super(message);
  }
}
