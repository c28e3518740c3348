/*
 * Checks that the credentials in a CLM configuration fit its authentication type, accepting either
 * the ClmConfiguration model or the ClmXO UI object. isValid takes the type, username and password
 * from whichever object it receives and passes them to validate. validate records a constraint
 * violation on the context for each problem and returns whether the values pass. User
 * authentication needs a non-blank username and password, while PKI authentication needs both to
 * be blank.
 */
package com.telralix.nexus.clm.validator;

import com.telralix.nexus.clm.ClmAuthenticationType;
import com.telralix.nexus.clm.ClmConfiguration;
import com.telralix.nexus.clm.internal.ui.ClmXO;

import javax.inject.Named;
import javax.validation.ConstraintValidatorContext;

import org.sonatype.nexus.validation.ConstraintValidatorSupport;

import static com.telralix.nexus.clm.ClmAuthenticationType.USER;
import static org.apache.commons.lang.StringUtils.isBlank;
import static org.apache.commons.lang.StringUtils.isNotBlank;

/**
 * {@link ClmAuthentication} validator.
 */
@Named
public class ClmAuthenticationValidator
    extends ConstraintValidatorSupport<ClmAuthentication, Object>
{
  /**
   * Shown when PKI is chosen but a username or password was still entered.
   */
  static final String USER_OR_PKI_ERROR_MESSAGE = "To proceed with PKI Authentication, clear the username and password fields. "
      + "Otherwise, please select User Authentication.";
  static final String USERNAME_REQUIRED = "User Authentication method requires the username to be set.";
  static final String PASSWORD_REQUIRED = "User Authentication method requires the password to be set.";

  @Override
  public boolean isValid(final Object value, final ConstraintValidatorContext context) {
    if (value instanceof ClmConfiguration) {
      ClmConfiguration config = (ClmConfiguration) value;
      return validate(config.getAuthenticationType(), config.getUsername(), config.getPassword(), context);
    }
    if (value instanceof ClmXO) {
      ClmXO clmXO = (ClmXO) value;
      // ClmXO holds the type as a string, so it is converted through ClmAuthenticationType.valueOf
      // with USER passed as the second argument.
      return validate(ClmAuthenticationType.valueOf(clmXO.getAuthenticationType(), USER),
          clmXO.getUsername(), clmXO.getPassword(), context);
    }

    // Any other object, null included since instanceof is false for null, fails with a violation
    // naming it.
    context.buildConstraintViolationWithTemplate("unsupported annotated object " + value)
        .addConstraintViolation();
    return false;
  }

  private boolean validate(final ClmAuthenticationType authenticationType,
      final String username,
      final String password,
      final ConstraintValidatorContext context)
  {
    switch (authenticationType) {
      case USER:
        // Both checks run before returning, so blank username and password give two violations,
        // each on its own field; e.g. username "alice" with a blank password yields one violation
        // on password and returns false.
        if (isBlank(username)) {
          context.buildConstraintViolationWithTemplate(USERNAME_REQUIRED)
              .addPropertyNode("username")
              .addConstraintViolation();
        }
        if (isBlank(password)) {
          context.buildConstraintViolationWithTemplate(PASSWORD_REQUIRED)
              .addPropertyNode("password")
              .addConstraintViolation();
        }
        return isNotBlank(username) && isNotBlank(password);
      case PKI:
        // Any non-blank credential fails PKI; the violation goes on authenticationType because the
        // chosen type, not a single field, is in conflict.
        if (isNotBlank(username) || isNotBlank(password)) {
          context.buildConstraintViolationWithTemplate(USER_OR_PKI_ERROR_MESSAGE)
              .addPropertyNode("authenticationType")
              .addConstraintViolation();
          return false;
        }
        else {
          return true;
        }
      // Reached for any enum constant other than USER and PKI.
      default:
        context.buildConstraintViolationWithTemplate("unsupported authentication type " + authenticationType)
            .addConstraintViolation();
        return false;
    }
  }
}
