/* Stand-in for the host's (Nexus) @Transactional marker, whose `operation` runs blocks in a transaction. */
package org.sonatype.nexus.transaction;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Transactional
{
  Operations<RuntimeException> operation = new Operations<>(null);
}
