/* Stand-in for the host's (Nexus) base class of javax.validation constraint validators. */
package org.sonatype.nexus.validation;

import java.lang.annotation.Annotation;

import javax.validation.ConstraintValidator;

public abstract class ConstraintValidatorSupport<A extends Annotation, T>
    implements ConstraintValidator<A, T>
{
}
