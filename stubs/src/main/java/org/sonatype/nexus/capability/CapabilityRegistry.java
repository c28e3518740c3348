/* Stand-in for the host's (Nexus) capability registry: in memory. Creates a capability by its type's @Named id
   (Sisu beans, so it is injected), validates its configuration (mandatory form fields, unique properties,
   javax.validation on createConfig's result) and refuses invalid ones with a ValidationErrorsException (id =
   property path, message). Non-blank values of PasswordFormFields are stored encrypted with the host's
   PasswordHelper (values that already decrypt are kept, as ClmConnector hands them encrypted). Calls onCreate/onUpdate/onRemove, activates while enabled, the host is active and the
   activation condition holds, passivates otherwise, re-evaluates on every ConditionEvent and removes a capability
   whose validity condition becomes unsatisfied. Posts Changed when a capability turns active or passive. */
package org.sonatype.nexus.capability;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;

import org.sonatype.nexus.capability.condition.Conditions;
import org.sonatype.nexus.capability.condition.NexusConditions;
import org.sonatype.nexus.common.event.EventManager;
import org.sonatype.nexus.formfields.FormField;
import org.sonatype.nexus.formfields.PasswordFormField;
import org.sonatype.nexus.security.PasswordHelper;
import org.sonatype.plexus.components.cipher.PlexusCipherException;
import org.sonatype.sisu.siesta.common.validation.ValidationErrorsException;

import com.google.common.eventbus.Subscribe;
import com.google.inject.Key;
import com.google.inject.name.Named;
import org.eclipse.sisu.BeanEntry;
import org.eclipse.sisu.inject.BeanLocator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@javax.inject.Named
@Singleton
public class CapabilityRegistry
{
  /**
   * Posted when a capability turned active or passive.
   */
  public record Changed(CapabilityReference reference)
  {
  }

  private interface Step
  {
    void run() throws Exception;
  }

  private static final Logger log = LoggerFactory.getLogger(CapabilityRegistry.class);

  private final BeanLocator beans;

  private final EventManager eventManager;

  private final Condition nexusActive;

  private final PasswordHelper passwordHelper;

  private final Validator validator = Validation.buildDefaultValidatorFactory().getValidator();

  private final List<CapabilityReference> references = new CopyOnWriteArrayList<>();

  private final AtomicInteger ids = new AtomicInteger();

  @Inject
  public CapabilityRegistry(final BeanLocator beans, final EventManager eventManager,
                            final NexusConditions nexusConditions, final PasswordHelper passwordHelper)
  {
    this.passwordHelper = passwordHelper;
    this.beans = beans;
    this.eventManager = eventManager;
    this.nexusActive = nexusConditions.active();
    eventManager.register(this);
  }

  public List<CapabilityReference> get(final Predicate<CapabilityReference> filter) {
    return references.stream().filter(filter).collect(Collectors.toList());
  }

  public synchronized CapabilityReference add(final CapabilityType type, final boolean enabled, final String notes,
                                              final Map<String, String> plainProperties)
  {
    CapabilityDescriptorSupport<?> descriptor = descriptor(type);
    Map<String, String> properties = encryptPasswords(descriptor, plainProperties);
    CapabilitySupport<Object> capability = create(type);
    Object config = validate(descriptor, capability, null, properties);
    CapabilityReference reference = new CapabilityReference(
        new CapabilityContext(String.valueOf(ids.incrementAndGet()), type), descriptor, capability);
    CapabilityContext context = reference.context();
    context.enabled = enabled;
    context.notes = notes;
    context.properties = copy(properties);
    capability.init(context, new Conditions(eventManager));
    capability.config = config;
    references.add(reference);
    call(reference, () -> capability.onCreate(config));
    // both are set before binding: binding posts condition events, which re-evaluate this capability
    reference.activation = capability.activationCondition();
    reference.validity = capability.validityCondition();
    bind(reference.activation);
    bind(reference.validity);
    evaluate(reference);
    return reference;
  }

  public synchronized CapabilityReference update(final String id, final boolean enabled, final String notes,
                                                 final Map<String, String> plainProperties)
  {
    CapabilityReference reference = reference(id);
    Map<String, String> properties = encryptPasswords(reference.descriptor, plainProperties);
    CapabilityContext context = reference.context();
    Object config = validate(reference.descriptor, reference.capability, id, properties);
    context.notes = notes;
    if (!properties.equals(context.properties())) {
      context.properties = copy(properties);
      reference.capability.config = config;
      call(reference, () -> reference.capability.onUpdate(config));
    }
    context.enabled = enabled;
    evaluate(reference);
    return reference;
  }

  public synchronized void enable(final String id) {
    setEnabled(id, true);
  }

  public synchronized void disable(final String id) {
    setEnabled(id, false);
  }

  public synchronized void remove(final String id) {
    CapabilityReference reference = reference(id);
    setEnabled(id, false);
    references.remove(reference);
    release(reference.activation);
    release(reference.validity);
    call(reference, () -> reference.capability.onRemove(reference.capability.config));
  }

  @Subscribe
  public synchronized void onConditionEvent(final ConditionEvent event) {
    for (CapabilityReference reference : references) {
      if (event instanceof ConditionEvent.Unsatisfied && event.getCondition() == reference.validity) {
        remove(reference.context().id());
      }
      else {
        evaluate(reference);
      }
    }
  }

  private void setEnabled(final String id, final boolean enabled) {
    CapabilityReference reference = reference(id);
    reference.context().enabled = enabled;
    evaluate(reference);
  }

  private void evaluate(final CapabilityReference reference) {
    CapabilityContext context = reference.context();
    CapabilitySupport<Object> capability = reference.capability;
    boolean activate = context.isEnabled() && nexusActive.isSatisfied()
        && (reference.activation == null || reference.activation.isSatisfied());
    boolean changed = activate != context.isActive();
    if (activate && changed) {
      context.active = call(reference, () -> capability.onActivate(capability.config));
    }
    else if (changed) {
      call(reference, () -> capability.onPassivate(capability.config));
      context.active = false;
    }
    context.stateDescription = context.failure() != null ? capability.renderFailure(context.failure())
        : !context.isEnabled() ? "Disabled"
        : context.isActive() ? "Active"
        : !nexusActive.isSatisfied() ? "Waiting for: " + nexusActive
        : "Waiting for: " + reference.activation;
    if (changed) {
      eventManager.post(new Changed(reference));
    }
  }

  private boolean call(final CapabilityReference reference, final Step step) {
    try {
      step.run();
      reference.context().failure = null;
      return true;
    }
    catch (Exception e) {
      log.warn("Capability {} ({}) failed", reference.context().id(), reference.context().type(), e);
      reference.context().failure = e;
      return false;
    }
  }

  private Object validate(final CapabilityDescriptorSupport<?> descriptor, final CapabilitySupport<Object> capability,
                          final String id, final Map<String, String> properties)
  {
    ValidationErrorsException errors = new ValidationErrorsException();
    for (FormField field : descriptor.formFields()) {
      String value = properties.get(field.id);
      if (field.mandatory && (value == null || value.isBlank())) {
        errors.withError(field.id, field.label + " is required");
      }
    }
    Set<String> unique = descriptor.uniqueProperties();
    CapabilityReferenceFilterBuilder same = CapabilityReferenceFilterBuilder.capabilities().withType(descriptor.type());
    unique.forEach(key -> same.withProperty(key, properties.get(key)));
    if (!unique.isEmpty() && references.stream().filter(same).anyMatch(other -> !other.context().id().equals(id))) {
      errors.withError(descriptor.name() + ": another capability has the same " + unique);
    }
    Object config = null;
    if (!errors.hasValidationErrors()) {
      try {
        config = capability.createConfig(properties);
      }
      catch (Exception e) {
        errors.withError("Invalid configuration: " + e);
      }
    }
    if (config != null) {
      for (ConstraintViolation<Object> violation : validator.validate(config)) {
        String path = violation.getPropertyPath().toString();
        if (path.isEmpty()) {
          errors.withError(violation.getMessage());
        }
        else {
          errors.withError(path, violation.getMessage());
        }
      }
    }
    if (errors.hasValidationErrors()) {
      throw errors;
    }
    return config;
  }

  private Map<String, String> encryptPasswords(final CapabilityDescriptorSupport<?> descriptor,
                                               final Map<String, String> properties)
  {
    Map<String, String> result = new HashMap<>(properties);
    for (FormField field : descriptor.formFields()) {
      String value = properties.get(field.id);
      if (field instanceof PasswordFormField && value != null && !value.isBlank() && !isEncrypted(value)) {
        try {
          result.put(field.id, passwordHelper.encrypt(value));
        }
        catch (PlexusCipherException e) {
          throw new IllegalStateException(e);
        }
      }
    }
    return result;
  }

  private boolean isEncrypted(final String value) {
    try {
      passwordHelper.decrypt(value);
      return true;
    }
    catch (Exception e) {
      return false;
    }
  }

  private CapabilityReference reference(final String id) {
    return references.stream().filter(reference -> reference.context().id().equals(id)).findFirst()
        .orElseThrow(() -> new IllegalArgumentException("No capability with id " + id));
  }

  private CapabilityDescriptorSupport<?> descriptor(final CapabilityType type) {
    for (BeanEntry<Named, CapabilityDescriptorSupport> entry : beans.<Named, CapabilityDescriptorSupport>locate(
        Key.get(CapabilityDescriptorSupport.class, Named.class))) {
      if (entry.getValue().type().equals(type)) {
        return entry.getValue();
      }
    }
    throw new IllegalArgumentException("Unknown capability type " + type);
  }

  @SuppressWarnings("unchecked")
  private CapabilitySupport<Object> create(final CapabilityType type) {
    for (BeanEntry<Named, CapabilitySupport> entry : beans.<Named, CapabilitySupport>locate(
        Key.get(CapabilitySupport.class, Named.class))) {
      if (entry.getKey().value().equals(type.typeId())) {
        return entry.getProvider().get();
      }
    }
    throw new IllegalArgumentException("Unknown capability type " + type);
  }

  private static Condition bind(final Condition condition) {
    return condition == null ? null : condition.bind();
  }

  private static void release(final Condition condition) {
    if (condition != null) {
      condition.release();
    }
  }

  private static Map<String, String> copy(final Map<String, String> properties) {
    return Collections.unmodifiableMap(new HashMap<>(properties));
  }
}
