/* Stand-in for the host's (Nexus) older checked exception for an invalid configuration. */
package org.sonatype.configuration.validation;

public class InvalidConfigurationException
    extends Exception
{
}
