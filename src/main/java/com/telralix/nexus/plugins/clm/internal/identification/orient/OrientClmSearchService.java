/*
 * Identifies stored components from asset checksums and lists the stored versions of a component,
 * by searching the Elasticsearch component index and then confirming each hit against repository
 * storage. identify builds a query from the hashes, matches each hit's asset checksums against
 * them and keeps the oldest candidate per hash. getVersions searches by name and optional group,
 * keeps details whose coordinates match apart from version, and removes duplicate versions. Both
 * paths build each result through createComponentDetails, which reads the asset and component in a
 * storage transaction and yields null for assets missing from storage or in unsupported formats.
 * The length of the first hash alone decides the checksum type for a whole request.
 */
package com.telralix.nexus.plugins.clm.internal.identification.orient;

import com.google.common.base.Equivalence;
import com.google.common.base.Objects;
import com.google.common.base.Predicates;
import com.telralix.clm.dto.model.component.ComponentDetails;
import com.telralix.clm.dto.model.component.ComponentIdentifier;
import com.telralix.nexus.plugins.clm.internal.identification.ClmSearchService;
import com.telralix.nexus.plugins.healthcheck.pro.internal.ui.orient.OrientAssetIdentificationService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.annotation.Nullable;
import javax.annotation.Priority;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.validation.constraints.NotNull;
import javax.ws.rs.WebApplicationException;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.search.query.ElasticSearchQueryService;
import org.sonatype.nexus.repository.search.query.ElasticSearchUtils;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.Component;
import org.sonatype.nexus.repository.storage.StorageFacet;
import org.sonatype.nexus.repository.storage.StorageTx;

import static com.google.common.base.Preconditions.checkNotNull;
import static javax.ws.rs.core.Response.Status.BAD_REQUEST;

@Named
@Priority(Integer.MAX_VALUE)
@Singleton
public class OrientClmSearchService
    extends ComponentSupport
    implements ClmSearchService
{
  /**
   * A 20-character input selects prefix matching, both in the wildcard query and in the extractor
   * that chops found checksums to this length.
   */
  private static final int TRUNCATED_SHA1_LENGTH = 20;

  /**
   * These lengths pick the checksum attribute name in getHashType; any other length is rejected
   * with BAD_REQUEST.
   */
  private static final int SHA1_LENGTH = 40;

  private static final int SHA256_LENGTH = 64;

  private static final int SHA512_LENGTH = 128;

  private final OrientAssetIdentificationService assetIdentificationService;

  /**
   * Resolves the repository_name stored in each index hit to the Repository whose storage is then
   * queried.
   */
  private final ElasticSearchUtils elasticSearchUtils;

  private final ElasticSearchQueryService elasticSearchQueryService;

  @Inject
  public OrientClmSearchService(
      final ElasticSearchUtils elasticSearchUtils,
      final ElasticSearchQueryService elasticSearchQueryService,
      final OrientAssetIdentificationService assetIdentificationService)
  {
    this.elasticSearchQueryService = checkNotNull(elasticSearchQueryService);
    this.elasticSearchUtils = checkNotNull(elasticSearchUtils);
    this.assetIdentificationService = checkNotNull(assetIdentificationService);
  }

  @Override
  public List<ComponentDetails> identify(final List<String> hashes) {
    Iterable<SearchHit> searchHits = elasticSearchQueryService.browse(createQuery(hashes));

    Map<String, List<ComponentDetails>> hashToCandidates = new HashMap<>();
    Function<Map<String, Object>, String> hashExtractor = hashExtractor(hashes.get(0));
    // Candidates are grouped under the requested hash rather than the asset's own checksum, so a
    // 20-character request gathers every full SHA1 that starts with it; each list gets at least
    // one element, so the min below always has a value.
    StreamSupport.stream(searchHits.spliterator(), /*parallel*/ false)
        .flatMap(hit -> extractAssets(hit, hashes, hashExtractor))
        .forEach(candidate -> hashToCandidates.computeIfAbsent(candidate.getHash(), hash -> new ArrayList<>())
            .add(candidate));

    // If multiple results are found for the same hash pick the one with the oldest date
    return hashToCandidates.values().stream()
        .map(candidates -> candidates.stream().min(Comparator.comparing(ComponentDetails::getCatalogDate)).get())
        .collect(Collectors.toList());
  }

  @Override
  public List<ComponentDetails> getVersions(
      final ComponentIdentifier identifier,
      @Nullable final String hash)
  {
    // Unsupported formats are rejected before any search is run.
    if (!assetIdentificationService.isSupportedFormat(identifier.getFormat())) {
      throw new WebApplicationException("Unsupported format: " + identifier.getFormat(), BAD_REQUEST);
    }

    BoolQueryBuilder query = QueryBuilders.boolQuery();
    // name.raw must match exactly, while the group term is added only when the format yields a
    // non-null group.
    query.must(QueryBuilders.termQuery("name.raw", assetIdentificationService.getName(identifier)));
    String group = assetIdentificationService.getGroup(identifier);
    if (group != null) {
      query.must(QueryBuilders.termQuery("group", group));
    }

    Iterable<SearchHit> searchHits = elasticSearchQueryService.browse(query);

    Function<Map<String, Object>, String> hashExtractor = hashExtractor(hash);
    // distinct compares only the version, so when two assets share version 1.0, for example in two
    // repositories, only the first in hit order is kept.
    Equivalence<ComponentDetails> wrapper = Equivalence.equals().onResultOf(ComponentDetails::getVersion);
    return StreamSupport.stream(searchHits.spliterator(), /*parallel*/ false)
        .flatMap(hit -> extractComponentDetails(hit, hashExtractor))
        .filter(versionlessMatch(identifier))
        .map(wrapper::wrap)
        .distinct()
        .map(Equivalence.Wrapper::get)
        .collect(Collectors.toList());
  }

  private Stream<ComponentDetails> extractAssets(
      final SearchHit componentHit,
      final List<String> hashes,
      final Function<Map<String, Object>, String> hashExtractor)
  {
    Map<String, Object> componentMap = checkNotNull(componentHit.getSource());
    // Resolved once per hit and shared by all of that component's assets.
    Repository repository = elasticSearchUtils.getRepository((String) componentMap.get("repository_name"));

    List<Map<String, Object>> assets = (List<Map<String, Object>>) componentMap.get("assets");
    if (assets == null) {
      return Stream.empty();
    }

    String assetHash;
    List<ComponentDetails> matches = new ArrayList<>();
    for (Map<String, Object> asset : assets) {
      assetHash = hashExtractor.apply(asset);
      // Assets without a checksum of the chosen type cannot match and are skipped.
      if (assetHash == null) {
        continue;
      }
      Optional<String> originalHash = hashes.stream().filter(assetHash::startsWith).findAny();
      if (originalHash.isPresent()) {
        matches.add(createComponentDetails(repository, originalHash.get(), asset));
      }
    }
    // Drops the null results that createComponentDetails returns for deleted or unsupported
    // assets.
    return matches.stream().filter(Predicates.notNull());
  }

  private Stream<ComponentDetails> extractComponentDetails(
      final SearchHit componentHit,
      final Function<Map<String, Object>, String> hashExtractor)
  {
    Map<String, Object> componentMap = checkNotNull(componentHit.getSource());
    Repository repository = elasticSearchUtils.getRepository((String) componentMap.get("repository_name"));

    List<Map<String, Object>> assets = (List<Map<String, Object>>) componentMap.get("assets");
    if (assets == null) {
      return Stream.empty();
    }

    return assets.stream()
        .map(asset -> createComponentDetails(repository, hashExtractor.apply(asset), asset))
        .filter(Predicates.notNull());
  }

  private ComponentDetails createComponentDetails(final Repository repository, final String assetHash,
      final Map<String, Object> assetMap)
  {
    Asset asset;
    Component component;
    try (StorageTx storageTx = repository.facet(StorageFacet.class).txSupplier().get()) {
      storageTx.begin();
      asset = storageTx.findAssetWithProperty("name", assetMap.get("name"), storageTx.findBucket(repository));
      if (asset == null) {
        // still in the search index but deleted from storage: dropped like an unsupported format
        return null;
      }
      component = storageTx.findComponent(asset.componentId());
    }

    // use the stored asset, not the search index copy, to determine format and identifier
    if (!assetIdentificationService.isSupportedFormat(asset.format())) {
      // Returning null drops this asset from identify and getVersions through the notNull filters.
      return null;
    }

    // The identifier comes from the stored asset and component, so coordinates reflect storage
    // rather than the index.
    ComponentIdentifier identifier = assetIdentificationService.getComponentIdentifier(asset, component);

    ComponentDetails details = new ComponentDetails();
    // The catalog date is the blob's creation time in epoch milliseconds, and identify uses it
    // to choose the oldest candidate.
    details.setCatalogDate(asset.blobCreated().getMillis());
    // This is the requested hash in identify and the extracted, possibly truncated, checksum in
    // getVersions.
    details.setHash(assetHash);
    details.setIdentificationSourceComment(repository.getName());
    details.setComponentIdentifier(identifier);
    // Every result is reported as an exact match with no categories.
    details.setMatchState("exact");
    details.setComponentCategories(Collections.emptyList());

    return details;
  }

  private QueryBuilder createQuery(final List<String> hashes) {
    // getHashType runs first, so an unsupported length fails with BAD_REQUEST before any search,
    // even on the wildcard path.
    String sampleHash = hashes.get(0);
    String hashType = getHashType(sampleHash);
    if (sampleHash.length() == TRUNCATED_SHA1_LENGTH) {
      // Truncated hashes are matched by prefix, using a wildcard query that appends * to each hash
      BoolQueryBuilder query = QueryBuilders.boolQuery();
      hashes.stream()
          .map(hash -> QueryBuilders.wildcardQuery("assets.attributes.checksum.sha1", hash + "*"))
          .forEach(query::should);

      // A bool query holding only should clauses matches a component when any one of the prefixes
      // matches.
      return query;
    }

    // Construct terms query like assets.attributes.checksum.sha256: ["32296172d27c...",...]
    return QueryBuilders.termsQuery("assets.attributes.checksum." + hashType, hashes);
  }

  private Function<Map<String, Object>, String> hashExtractor(final String sampleHash) {
    // The extractor reads attributes.checksum.<type> from an asset map and returns null when any
    // level is missing.
    String hashType = getHashType(sampleHash);

    final Function<Map<String, Object>, String> extractor = assetMap ->
        Optional.ofNullable(assetMap.get("attributes"))
            .map(attr -> (Map<String, Map<String, String>>) attr)
            .map(attr -> attr.get("checksum"))
            .map(checksums -> checksums.get(hashType)) // sha1=15480154ab4f995d661ed1a1d4f9403eb74af8ff
            .orElse(null);

    // A null sample also takes this path, as getHashType treats null as a truncated SHA1.
    if (sampleHash == null || sampleHash.length() == TRUNCATED_SHA1_LENGTH) {
      // Truncated SHA1 hashes are compared by their first 20 characters, so chop the full hashes we find.
      return assetMap -> {
        String hash = extractor.apply(assetMap);
        return hash == null ? null : hash.substring(0, TRUNCATED_SHA1_LENGTH);
      };
    }

    return extractor;
  }

  @NotNull
  private String getHashType(final String sampleHash) {
    // Missing, empty and 20-character truncated hashes are handled as SHA1 hashes
    int hashLength = sampleHash == null ? TRUNCATED_SHA1_LENGTH : sampleHash.length();
    switch (hashLength) {
      case 0:
      case TRUNCATED_SHA1_LENGTH:
      case SHA1_LENGTH:
        return "sha1";
      case SHA256_LENGTH:
        return "sha256";
      case SHA512_LENGTH:
        return "sha512";
      default:
        String message = "Unsupported hash type for " + sampleHash;
        log.error("Unknown hash type for {}", sampleHash);
        throw new WebApplicationException(message, BAD_REQUEST);
    }
  }

  private static Predicate<ComponentDetails> versionlessMatch(final ComponentIdentifier original) {
    // Every coordinate key except version is compared, computed once and reused for each
    // candidate.
    List<String> keys = original.getCoordinates().keySet().stream()
        .filter(Predicates.not("version"::equals))
        .collect(Collectors.toList());
    return component -> {
      ComponentIdentifier componentIdentifier = component.getComponentIdentifier();
      // For example, an original with group g, artifact a and version 1 matches a candidate with
      // g, a and version 2, but not one that also carries a classifier, which fails the size check
      // below.
      if (!componentIdentifier.getFormat().equals(original.getFormat())) {
        return false;
      }
      if (!(componentIdentifier.getCoordinates().size() == original.getCoordinates().size())) {
        return false;
      }
      // Objects.equal treats two nulls as equal, so a key absent from both identifiers still
      // matches.
      return keys.stream().allMatch(key -> Objects.equal(original.get(key), componentIdentifier.get(key)));
    };
  }
}
