/*
 * The host example: a plain stand-in for the repository manager (Nexus) that loads the plug-in. It boots the
 * plug-in's and the stand-ins' @Named classes with Sisu/Guice, starts the @ManagedLifecycle components, registers
 * the EventAware components with the EventManager and serves the plug-in's JAX-RS resources (Jersey on Jetty)
 * under /service/rest, beside the host's own minimal endpoints (HostEndpoints), on loopback; validation errors
 * answer 400 with their list.
 */
package hostexample;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

import com.google.inject.Guice;
import com.google.inject.Key;
import com.google.inject.Module;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.sisu.BeanEntry;
import org.eclipse.sisu.inject.BeanLocator;
import org.eclipse.sisu.space.QualifiedTypeBinder;
import org.eclipse.sisu.wire.WireModule;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.common.event.EventAware;
import org.sonatype.nexus.common.event.EventManager;
import org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport;
import org.sonatype.sisu.siesta.common.validation.ValidationErrorsException;

public final class HostExample
    implements AutoCloseable
{
  private final BeanLocator locator;

  private final List<Class<?>> indexed = new ArrayList<>();

  private final List<StateGuardLifecycleSupport> started = new ArrayList<>();

  private Server server;

  public HostExample() throws Exception {
    ClassLoader loader = HostExample.class.getClassLoader();
    Set<String> names = new LinkedHashSet<>();
    Enumeration<URL> indexes = loader.getResources("META-INF/sisu/javax.inject.Named");
    while (indexes.hasMoreElements()) {
      try (BufferedReader reader = new BufferedReader(
          new InputStreamReader(indexes.nextElement().openStream(), StandardCharsets.UTF_8))) {
        reader.lines().map(String::trim).filter(line -> !line.isEmpty()).forEach(names::add);
      }
    }
    for (String name : names) {
      indexed.add(loader.loadClass(name));
    }
    // Sisu's own scanning skips Java 17 class files, so the index is bound here, class by class.
    Module index = binder -> {
      QualifiedTypeBinder typeBinder = new QualifiedTypeBinder(binder);
      indexed.forEach(type -> typeBinder.hear(type, "index"));
    };
    locator = Guice.createInjector(new WireModule(index)).getInstance(BeanLocator.class);
  }

  /**
   * The bean of this type, as the plug-in's own classes get it injected.
   */
  public <T> T get(final Class<T> type) {
    Iterator<? extends BeanEntry<?, T>> beans = locator.locate(Key.get(type)).iterator();
    if (!beans.hasNext()) {
      throw new IllegalStateException("No bean of " + type.getName());
    }
    return beans.next().getValue();
  }

  /**
   * Registers the EventAware components and starts the @ManagedLifecycle ones, phase by phase.
   */
  public HostExample boot() throws Exception {
    EventManager eventManager = get(EventManager.class);
    List<Class<?>> managed = new ArrayList<>();
    for (Class<?> type : indexed) {
      if (EventAware.class.isAssignableFrom(type)) {
        eventManager.register(get(type));
      }
      if (type.isAnnotationPresent(ManagedLifecycle.class)) {
        managed.add(type);
      }
    }
    managed.sort(Comparator.comparing(type -> type.getAnnotation(ManagedLifecycle.class).phase()));
    for (Class<?> type : managed) {
      Object component = get(type);
      // Components that are not StateGuardLifecycleSupport are never started or stopped here,
      // unlike Nexus, which drives every Lifecycle by phase.
      if (component instanceof StateGuardLifecycleSupport) {
        ((StateGuardLifecycleSupport) component).start();
        started.add(0, (StateGuardLifecycleSupport) component);
      }
    }
    return this;
  }

  /**
   * Serves the plug-in's JAX-RS resources under /service/rest and the host's endpoints on 127.0.0.1.
   */
  public HostExample serve(final int port) throws Exception {
    ResourceConfig config = new ResourceConfig().register(JacksonFeature.class);
    for (Class<?> type : indexed) {
      if (type.isAnnotationPresent(javax.ws.rs.Path.class)) {
        config.registerInstances(get(type));
      }
    }
    config.registerInstances(new HostEndpoints(this), new ExceptionMapper<ValidationErrorsException>() {
      @Override
      public Response toResponse(final ValidationErrorsException e) {
        return Response.status(400).entity(e.getValidationErrors()).type("application/json").build();
      }
    });
    ServletContextHandler context = new ServletContextHandler();
    context.addServlet(new ServletHolder(new ServletContainer(config)), "/service/rest/*");
    context.addServlet(new ServletHolder(new RepositoryServlet(this)), "/repository/*");
    // Binds to loopback only, unlike Nexus, whose listening host is configurable.
    server = new Server(new InetSocketAddress("127.0.0.1", port));
    server.setHandler(context);
    server.start();
    return this;
  }

  public int port() {
    return ((org.eclipse.jetty.server.ServerConnector) server.getConnectors()[0]).getLocalPort();
  }

  @Override
  public void close() throws Exception {
    if (server != null) {
      server.stop();
    }
    for (StateGuardLifecycleSupport component : started) {
      component.stop();
    }
  }

  public static void main(final String[] args) throws Exception {
    HostExample host = new HostExample().boot().serve(Integer.getInteger("host.port", 8081));
    System.out.println("Host example serving on http://127.0.0.1:" + host.port());
    host.server.join();
  }
}
