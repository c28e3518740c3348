package com.telralix.nexus.clm.validator;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

import static java.lang.annotation.ElementType.TYPE;
import static java.lang.annotation.RetentionPolicy.RUNTIME;

/**
 * Validates that the authentication type and the credentials of an IQ Server configuration agree.
 */
@Target(TYPE)
@Retention(RUNTIME)
@Documented
@Constraint(validatedBy = ClmAuthenticationValidator.class)
public @interface ClmAuthentication
{
  /**
   * Message reported when ClmAuthenticationValidator rejects the settings. The annotation applies
   * to types only, as on ClmXO.
   */
  String message() default "Invalid IQ Server authentication settings";

  /**
   * Bean Validation requires groups and payload on every constraint annotation.
   */
  Class<?>[] groups() default {};

  Class<? extends Payload>[] payload() default {};
}
