/* Stand-in for the IQ Server client library: a component's format and coordinates, with JSON round trip
   ({"format": .., "coordinates": {..}}) and validation. Formats are the plug-in's format keys. */
package com.telralix.clm.dto.model.component;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ComponentIdentifier
{
  private static final Map<String, List<String>> KEYS = Map.of(
      "maven", List.of("groupId", "artifactId", "version", "classifier", "extension"),
      "nuget", List.of("packageId", "version"),
      "npm", List.of("packageId", "version"),
      "pypi", List.of("name", "version", "qualifier", "extension"),
      "conda", List.of("name", "version", "channel", "build", "subdir", "type"),
      "go", List.of("name", "version"),
      "yum", List.of("name", "version", "architecture"),
      "rubygems", List.of("name", "version", "platform"));

  private final String format;

  private final Map<String, String> coordinates;

  @JsonCreator
  public ComponentIdentifier(@JsonProperty("format") final String format,
                             @JsonProperty("coordinates") final Map<String, String> coordinates)
  {
    this.format = format;
    this.coordinates = coordinates;
  }

  /**
   * Values are matched by position to the format's key list, so createNpmCoordinates("foo", "1.0")
   * gives {packageId=foo, version=1.0}, and insertion order follows that list.
   */
  private static ComponentIdentifier create(final String format, final String... values) {
    Map<String, String> coordinates = new LinkedHashMap<>();
    for (int i = 0; i < values.length; i++) {
      coordinates.put(KEYS.get(format).get(i), values[i]);
    }
    return new ComponentIdentifier(format, coordinates);
  }

  public static ComponentIdentifier createMavenCoordinates(final String groupId, final String artifactId,
                                                           final String version, final String classifier,
                                                           final String extension)
  {
    return create("maven", groupId, artifactId, version, classifier, extension);
  }

  public static ComponentIdentifier createNugetCoordinates(final String packageId, final String version) {
    return create("nuget", packageId, version);
  }

  public static ComponentIdentifier createNpmCoordinates(final String packageId, final String version) {
    return create("npm", packageId, version);
  }

  public static ComponentIdentifier createPypiCoordinates(final String name, final String version,
                                                          final String qualifier, final String extension)
  {
    return create("pypi", name, version, qualifier, extension);
  }

  public static ComponentIdentifier createCondaCoordinates(final String name, final String version,
                                                           final String channel, final String build,
                                                           final String subdir, final String type)
  {
    return create("conda", name, version, channel, build, subdir, type);
  }

  public static ComponentIdentifier createGolangCoordinates(final String name, final String version) {
    return create("go", name, version);
  }

  public static ComponentIdentifier createRpmCoordinates(final String name, final String version,
                                                         final String architecture)
  {
    return create("yum", name, version, architecture);
  }

  public static ComponentIdentifier createRubyGemsCoordinates(final String name, final String version,
                                                              final String platform)
  {
    return create("rubygems", name, version, platform);
  }

  public String getFormat() {
    return format;
  }

  public Map<String, String> getCoordinates() {
    return coordinates;
  }

  public String get(final String key) {
    return coordinates.get(key);
  }

  /**
   * A format and coordinates are required; a known format needs all its coordinate keys.
   */
  public void validate() throws InvalidComponentIdentifierException {
    if (format == null || format.isEmpty()) {
      throw new InvalidComponentIdentifierException("The format is missing.");
    }
    if (coordinates == null || coordinates.isEmpty()) {
      throw new InvalidComponentIdentifierException("The coordinates are missing.");
    }
    // A format missing from KEYS gets an empty key list and passes on format and coordinates
    // alone; a known key whose value is null also passes, since only containsKey is checked.
    for (String key : KEYS.getOrDefault(format, List.of())) {
      if (!coordinates.containsKey(key)) {
        throw new InvalidComponentIdentifierException("The coordinate " + key + " is missing for format " + format + ".");
      }
    }
  }

  @Override
  public String toString() {
    // Joins the format with the map's own text, e.g. "npm{packageId=foo, version=1.0}".
    return format + coordinates;
  }
}
