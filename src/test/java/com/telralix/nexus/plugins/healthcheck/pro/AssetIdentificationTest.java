/*
 * Tests identification of one stored asset into a component identifier and a SHA-1 hash, for each
 * format in FORMATS, and the exact messages for paths that do not identify a component. There is
 * one hosted repository per format, named after the format, plus a Maven group whose only member
 * is "maven2". Each PUT stores the path itself as content, so the expected hash is the SHA-1 of
 * the path. Map keys are "repository path" with a single space, split again when identifying.
 */
package com.telralix.nexus.plugins.healthcheck.pro;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import com.google.common.hash.Hashing;
import com.telralix.nexus.HostTestSupport;
import com.telralix.nexus.plugins.healthcheck.pro.internal.ui.HealthCheckAssetDetailXO;
import com.telralix.nexus.plugins.healthcheck.pro.internal.ui.orient.OrientAssetIdentificationService;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.sonatype.nexus.repository.manager.RepositoryManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class AssetIdentificationTest
    extends HostTestSupport
{
  private static final List<String> FORMATS = List.of("maven2", "npm", "nuget", "pypi", "conda", "go", "yum", "rubygems");

  @BeforeAll
  static void repositories() {
    RepositoryManager manager = host.get(RepositoryManager.class);
    FORMATS.forEach(format -> manager.createHosted(format, format));
    // Asking the group about a path must find the asset stored in its "maven2" member.
    manager.createGroup("maven-group", "maven2", List.of("maven2"));
  }

  private static String put(final String repository, final String path) throws Exception {
    // The body is the path, which is what makes the expected hash computable from the path alone.
    assertEquals(201, http("PUT", "/repository/" + repository + "/" + path, path).statusCode());
    return path;
  }

  private static HealthCheckAssetDetailXO identify(final String repository, final String path) {
    return host.get(OrientAssetIdentificationService.class).identify(repository, path);
  }

  @Test
  void identifiesAssetsOfEachFormat() throws Exception {
    // Each `put` runs while the map is built, so every asset exists before the checks. Map.of
    // would throw on a duplicate key.
    Map<String, String> expected = Map.of(
        "maven-group " + put("maven2", "org/acme/lib/1.0/lib-1.0-tests.jar"), // through the group's member
        "maven{groupId=org.acme, artifactId=lib, version=1.0, classifier=tests, extension=jar}",
        "npm " + put("npm", "@types/node/-/node-20.1.0.tgz"), "npm{packageId=@types/node, version=20.1.0}",
        "npm " + put("npm", "left-pad/-/left-pad-1.3.0.tgz"), "npm{packageId=left-pad, version=1.3.0}",
        "nuget " + put("nuget", "Foo/1.0.0"), "nuget{packageId=Foo, version=1.0.0}",
        "pypi " + put("pypi", "packages/foo/1.0/foo-1.0-py3-none-any.whl"),
        "pypi{name=foo, version=1.0, qualifier=py3-none-any, extension=whl}",
        "pypi " + put("pypi", "packages/foo/1.0/foo-1.0.tar.gz"),
        "pypi{name=foo, version=1.0, qualifier=null, extension=tar.gz}",
        "conda " + put("conda", "main/linux-64/numpy-1.11.2-py27_0.tar.bz2"),
        "conda{name=numpy, version=1.11.2, channel=main, build=py27_0, subdir=linux-64, type=tar.bz2}",
        "go " + put("go", "github.com/x/y/@v/v1.0.0.zip"), "go{name=github.com/x/y, version=v1.0.0}",
        "yum " + put("yum", "os/x86_64/bash-5.1-2.el9.x86_64.rpm"), "yum{name=bash, version=5.1-2.el9, architecture=x86_64}",
        "rubygems " + put("rubygems", "gems/rails-7.0.0-java.gem"), "rubygems{name=rails, version=7.0.0, platform=java}");
    expected.forEach((call, identifier) -> {
      // Only the text after the first space is used, so a path containing a space would be cut
      // short.
      String path = call.split(" ")[1];
      HealthCheckAssetDetailXO xo = identify(call.split(" ")[0], path);
      assertEquals(identifier, xo.getComponentIdentifier().toString());
      // The content is the path's UTF-8 bytes, so the SHA-1 of the path is the asset's hash.
      assertEquals(Hashing.sha1().hashString(path, StandardCharsets.UTF_8).toString(), xo.getHash());
    });
  }

  @Test
  void malformedPathsAndMissingAttributesFailWithTheirMessages() throws Exception {
    // Every path here is stored with status 201, but none of them names a component of its format.
    Map<String, String> failures = Map.of(
        "maven2 " + put("maven2", "org/acme/lib/maven-metadata.xml"),
        "Malformed Maven component with path org/acme/lib/maven-metadata.xml.",
        "npm " + put("npm", "left-pad"),
        "Malformed npm component with path left-pad. If this is packageRoot, try selecting the tarball instead.",
        "nuget " + put("nuget", "Foo/1.0.0/extra"), "Malformed NuGet component with path Foo/1.0.0/extra.",
        "pypi " + put("pypi", "simple/foo/"), "Missing name attribute for PyPI asset simple/foo/.",
        "conda " + put("conda", "main/linux-64/repodata.json"),
        "Missing name for Conda asset main/linux-64/repodata.json.",
        "go " + put("go", "github.com/x/y/@v/list"), "Missing name attribute for Go asset github.com/x/y/@v/list.",
        "yum " + put("yum", "repodata/repomd.xml"), "Missing name attribute for yum asset repodata/repomd.xml.",
        "rubygems " + put("rubygems", "specs.4.8.gz"), "Missing name for RubyGem asset specs.4.8.gz.",
        "maven-group nothing.jar", "Asset nothing.jar not found in repository maven-group",
        "nowhere x", "Repository nowhere not found");
    // Each case must throw IllegalArgumentException with exactly this message; the key is passed
    // as the assertion message to show which case failed.
    failures.forEach((call, message) -> assertEquals(message, assertThrows(IllegalArgumentException.class,
        () -> identify(call.split(" ")[0], call.split(" ")[1])).getMessage(), call));
  }
}
