/* Stand-in for the host's (Nexus) feature flag annotation: marks a component that exists only with the named
 * feature on. */
package org.sonatype.nexus.common.app;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface FeatureFlag
{
  String name();
}
