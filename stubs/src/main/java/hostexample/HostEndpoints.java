/*
 * Part of the host example (stand-in for the repository manager): its own minimal endpoints under /service/rest,
 * capabilities (add, update, list with state and status) and repositories (create).
 */
package hostexample;

import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.sonatype.nexus.capability.CapabilityReference;
import org.sonatype.nexus.capability.CapabilityReferenceFilterBuilder;
import org.sonatype.nexus.capability.CapabilityRegistry;
import org.sonatype.nexus.capability.CapabilityType;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryManager;

/**
 * JSON endpoints that delegate capability calls to the host's CapabilityRegistry and repository
 * creation to its RepositoryManager.
 */
@Path("/")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class HostEndpoints
{
  private final HostExample host;

  HostEndpoints(final HostExample host) {
    this.host = host;
  }

  @GET
  @Path("capabilities")
  public List<Map<String, Object>> capabilities() {
    return host.get(CapabilityRegistry.class).get(CapabilityReferenceFilterBuilder.capabilities()).stream()
        .map(this::describe).collect(Collectors.toList());
  }

  @POST
  @Path("capabilities")
  public Response add(final Map<String, Object> body) {
    // Enabled is true unless the body holds the boolean false, so a missing value or the string
    // "false" still enables; property values become strings and nulls stay null.
    return capability(() -> host.get(CapabilityRegistry.class).add(CapabilityType.capabilityType((String) body.get("type")),
        !Boolean.FALSE.equals(body.get("enabled")), (String) body.get("notes"), properties(body)));
  }

  @PUT
  @Path("capabilities/{id}")
  public Response update(@PathParam("id") final String id, final Map<String, Object> body) {
    return capability(() -> host.get(CapabilityRegistry.class).update(id, !Boolean.FALSE.equals(body.get("enabled")),
        (String) body.get("notes"), properties(body)));
  }

  @POST
  @Path("repositories")
  @SuppressWarnings("unchecked")
  public Map<String, Object> createRepository(final Map<String, Object> body) {
    RepositoryManager manager = host.get(RepositoryManager.class);
    String name = (String) body.get("name");
    String format = (String) body.get("format");
    // Type "proxy" needs "remote" as a file path and "group" needs a "members" list; any other or
    // missing type creates a hosted repository.
    Repository repository = switch (String.valueOf(body.get("type"))) {
      case "proxy" -> manager.createProxy(name, format, Paths.get((String) body.get("remote")));
      case "group" -> manager.createGroup(name, format, (List<String>) body.get("members"));
      default -> manager.createHosted(name, format);
    };
    return Map.of("name", repository.getName(), "format", repository.getFormat().getValue(),
        "type", repository.getType().getValue());
  }

  private interface CapabilityCall
  {
    CapabilityReference call();
  }

  private Response capability(final CapabilityCall call) {
    try {
      return Response.ok(describe(call.call())).build();
    }
    catch (IllegalArgumentException e) {
      return Response.status(400).entity(Map.of("message", String.valueOf(e.getMessage()))).build();
    }
  }

  @SuppressWarnings("unchecked")
  private static Map<String, String> properties(final Map<String, Object> body) {
    Map<String, String> properties = new LinkedHashMap<>();
    ((Map<String, Object>) body.getOrDefault("properties", Map.of()))
        .forEach((key, value) -> properties.put(key, value == null ? null : String.valueOf(value)));
    return properties;
  }

  private Map<String, Object> describe(final CapabilityReference reference) {
    Map<String, Object> item = new LinkedHashMap<>();
    item.put("id", reference.context().id());
    item.put("type", reference.context().type().toString());
    item.put("enabled", reference.context().isEnabled());
    item.put("active", reference.context().isActive());
    item.put("notes", reference.context().notes());
    item.put("properties", reference.context().properties());
    item.put("state", reference.context().stateDescription());
    item.put("status", reference.status());
    item.put("description", reference.description());
    return item;
  }
}
