/* Stand-in for the host's (Nexus) system properties helper: settings read from the system properties. */
package org.sonatype.nexus.common.property;

public final class SystemPropertiesHelper
{
  private SystemPropertiesHelper() {
  }

  public static int getInteger(final String key, final int defaultValue) {
    return Integer.getInteger(key, defaultValue);
  }
}
