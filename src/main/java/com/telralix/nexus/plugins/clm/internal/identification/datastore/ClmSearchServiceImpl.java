/*
 * Answers hash identification and version lookups by searching the repository search index for
 * components and turning matching assets into ComponentDetails. Both paths take each hit's source
 * map and resolve its repository from repository_name. createComponentDetails then finds the asset
 * by path through the repository's ContentFacet, and builds details only when the format is
 * supported and both the asset and its component exist. The checksum type comes from the length of
 * one sample hash: the first posted hash in identify, or the optional hash in getVersions.
 * identify keeps one earliest-cataloged candidate per posted hash; getVersions keeps one entry per
 * version among components whose non-version coordinates match.
 */
package com.telralix.nexus.plugins.clm.internal.identification.datastore;

import com.google.common.base.Equivalence;
import com.google.common.base.Objects;
import com.google.common.base.Predicates;
import com.telralix.clm.dto.model.component.ComponentDetails;
import com.telralix.clm.dto.model.component.ComponentIdentifier;
import com.telralix.nexus.plugins.clm.internal.identification.ClmSearchService;
import com.telralix.nexus.plugins.healthcheck.pro.internal.ui.datastore.AssetIdentificationServiceImpl;

import java.time.Instant;
import java.time.OffsetDateTime;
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
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.AssetBlob;
import org.sonatype.nexus.repository.content.Component;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.search.query.ElasticSearchQueryService;
import org.sonatype.nexus.repository.search.query.ElasticSearchUtils;

import static com.google.common.base.Preconditions.checkNotNull;
import static javax.ws.rs.core.Response.Status.BAD_REQUEST;

@Named
@Singleton
public class ClmSearchServiceImpl
    extends ComponentSupport
    implements ClmSearchService
{
  /**
   * This is the length of a truncated SHA1. createQuery and hashExtractor switch to prefix
   * matching when the sample hash has this length.
   */
  private static final int TRUNCATED_SHA1_LENGTH = 20;

  private static final int SHA1_LENGTH = 40;

  private static final int SHA256_LENGTH = 64;

  private static final int SHA512_LENGTH = 128;

  private final AssetIdentificationServiceImpl assetIdentificationService;

  private final ElasticSearchUtils elasticSearchUtils;

  private final ElasticSearchQueryService elasticSearchQueryService;

  @Inject
  public ClmSearchServiceImpl(final ElasticSearchUtils elasticSearchUtils,
                              final ElasticSearchQueryService elasticSearchQueryService,
                              final AssetIdentificationServiceImpl assetIdentificationService)
  {
    this.elasticSearchQueryService = checkNotNull(elasticSearchQueryService);
    this.elasticSearchUtils = checkNotNull(elasticSearchUtils);
    this.assetIdentificationService = checkNotNull(assetIdentificationService);
  }

  @Override
  public List<ComponentDetails> identify(final List<String> hashes) {
    Iterable<SearchHit> searchHits = elasticSearchQueryService.browse(createQuery(hashes));

    Map<String, List<ComponentDetails>> hashToCandidates = new HashMap<>();
    // Every posted hash is assumed to share the first one's type. With a 20-character first hash,
    // stored sha1 values are cut to 20 characters before comparison.
    Function<Map<String, Object>, String> hashExtractor = hashExtractor(hashes.get(0));

    // Candidates are grouped by the posted hash that matched, not by the asset's full checksum.
    // Several assets matching one posted hash therefore land in one list.
    StreamSupport.stream(searchHits.spliterator(), false)
        .flatMap(hit -> extractAssets(hit, hashes, hashExtractor))
        .forEach(candidate -> hashToCandidates
            .computeIfAbsent(candidate.getHash(), h -> new ArrayList<>())
            .add(candidate));

    // Each hash keeps only the candidate with the earliest catalog date. Every list here has at
    // least one entry, so get() cannot fail; a null catalog date, from an asset without a blob,
    // sorts last.
    return hashToCandidates.values().stream()
        .map((candidates) -> candidates.stream()
            .min(Comparator.comparing(ComponentDetails::getCatalogDate, Comparator.nullsLast(Comparator.naturalOrder())))
            .get()
        )
        .collect(Collectors.toList());
  }

  @Override
  public List<ComponentDetails> getVersions(final ComponentIdentifier identifier,
                                            @Nullable final String hash)
  {
    // This repeats the REST layer's format check, so a caller reaching this method directly still
    // gets 400 for an unsupported format.
    if (assetIdentificationService.isSupportedFormat(identifier.getFormat())) {
      BoolQueryBuilder query = QueryBuilders.boolQuery();

      // name.raw is matched as an exact term. The group clause is added only when the identifier
      // yields a group, so a groupless identifier matches by name alone.
      query.must(QueryBuilders.termQuery("name.raw", assetIdentificationService.getName(identifier)));
      String group = assetIdentificationService.getGroup(identifier);
      if (group != null) {
        query.must(QueryBuilders.termQuery("group", group));
      }

      Iterable<SearchHit> searchHits = elasticSearchQueryService.browse(query);
      // The hash only selects the checksum type and truncation; it does not filter hits. With null
      // it yields 20-character sha1 prefixes, and each result carries whatever value the extractor
      // returns as its hash.
      Function<Map<String, Object>, String> hashExtractor = hashExtractor(hash);

      // Wrapping by version makes distinct compare results by version alone, so only one
      // ComponentDetails per version survives.
      Equivalence<ComponentDetails> wrapper = Equivalence.equals().onResultOf(ComponentDetails::getVersion);

      return StreamSupport.stream(searchHits.spliterator(), false)
          .flatMap(hit -> extractComponentDetails(hit, hashExtractor))
          .filter(versionlessMatch(identifier))
          .map(wrapper::wrap)
          .distinct()
          .map(Equivalence.Wrapper::get)
          .collect(Collectors.toList());
    }
    throw new WebApplicationException("Unsupported format: " + identifier.getFormat(), BAD_REQUEST);
  }

  /**
   * Builds at most one candidate per asset, each paired with a posted hash. Assets without a
   * checksum of the chosen type are skipped.
   */
  private Stream<ComponentDetails> extractAssets(final SearchHit componentHit,
                                                 final List<String> hashes,
                                                 final Function<Map<String, Object>, String> hashExtractor)
  {
    Map<String, Object> componentMap = checkNotNull(componentHit.getSource());
    Repository repository = elasticSearchUtils.getRepository((String) componentMap.get("repository_name"));

    List<Map<String, Object>> assets = (List<Map<String, Object>>) componentMap.get("assets");
    if (assets == null) {
      return Stream.empty();
    }

    List<ComponentDetails> matches = new ArrayList<>();

    for (Map<String, Object> asset : assets) {
      String assetHash = hashExtractor.apply(asset);
      if (assetHash == null) {
        continue;
      }

      // Both sides have the same length: a full checksum against full posted hashes, or a
      // 20-character cut against truncated ones. startsWith therefore only matches identical
      // strings. findAny means a hash posted twice still yields one candidate per asset.
      hashes.stream()
          .filter(assetHash::startsWith)
          .findAny()
          .ifPresent(s -> matches.add(createComponentDetails(repository, s, asset)));
    }

    // createComponentDetails returns null for unsupported formats or for missing assets and
    // components; those nulls are dropped here.
    return matches.stream().filter(Predicates.notNull());
  }

  /**
   * Unlike extractAssets, this keeps every asset, including those without a checksum, whose
   * details then carry a null hash.
   */
  private Stream<ComponentDetails> extractComponentDetails(final SearchHit componentHit,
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

  private ComponentDetails createComponentDetails(final Repository repository,
                                                  final String assetHash,
                                                  final Map<String, Object> assetMap)
  {
    // The format is checked per repository, so hits from repositories of unsupported formats are
    // dropped even when the requested identifier's format is supported.
    if (!assetIdentificationService.isSupportedFormat(repository.getFormat().getValue())) {
      return null;
    }

    ContentFacet content = repository.facet(ContentFacet.class);

    // The index source only supplies the asset path, so the asset and its component are loaded
    // from repository content. If either is not found, this method logs the miss and returns null.
    Optional<FluentAsset> asset = content.assets().path((String) assetMap.get("name")).find();

    Optional<Component> component = asset.flatMap(Asset::component);

    if (asset.isPresent() && component.isPresent()) {
      ComponentIdentifier identifier = assetIdentificationService.getComponentIdentifier(asset.get(),
          component.get());
      ComponentDetails details = new ComponentDetails();

      details.setCatalogDate(getBlobCreated(asset));
      details.setHash(assetHash);
      details.setIdentificationSourceComment(repository.getName());
      details.setComponentIdentifier(identifier);
      // Every result is marked exact, with empty categories and the repository name as its source
      // comment.
      details.setMatchState("exact");
      details.setComponentCategories(Collections.emptyList());

      return details;
    }
    else {
      if (log.isDebugEnabled()) {
        log.debug("Unable to find asset or component in repository {} with asset hash {}", repository.getName(),
            assetHash);
      }

      return null;
    }
  }

  /**
   * Returns the blob creation time in epoch milliseconds, or null for an asset without a blob,
   * which identify then sorts last.
   */
  private Long getBlobCreated(Optional<FluentAsset> asset) {
    return asset
        .flatMap(Asset::blob)
        .map(AssetBlob::blobCreated)
        .map(OffsetDateTime::toInstant)
        .map(Instant::toEpochMilli)
        .orElse(null);
  }

  /**
   * Creates a query to find any asset whose checksum matches any of the given hashes.
   *
   * @param hashes a list of hashes
   * @return the created query
   */
  private QueryBuilder createQuery(final List<String> hashes) {
    // Only the first hash decides the query form and field, so every posted hash is searched as if
    // it were of that type.
    String sampleHash = hashes.get(0);
    String hashType = getHashType(sampleHash);

    // match truncated SHA1s by doing a wildcard search on the sha1 checksum
    if (sampleHash.length() == TRUNCATED_SHA1_LENGTH) {
      // A bool query with only should clauses matches a document when any one clause matches. Each
      // posted prefix p therefore becomes the sha1 wildcard p*.
      BoolQueryBuilder query = QueryBuilders.boolQuery();
      hashes.stream()
          .map(hash -> hash + '*')
          .map(hash -> QueryBuilders.wildcardQuery("assets.attributes.checksum.sha1", hash))
          .forEach(query::should);
      return query;
    }

    // isolate only the hashes the client posted, unless they posted a truncated SHA1
    return QueryBuilders.termsQuery("assets.attributes.checksum." + hashType, hashes);
  }

  /**
   * Returns a function that reads the checksum of the sample hash's type from an asset's attributes,
   * truncated when the sample hash is a truncated SHA1 or absent.
   */
  private Function<Map<String, Object>, String> hashExtractor(final String sampleHash) {
    String hashType = getHashType(sampleHash);
    Function<Map<String, Object>, String> extractor = (assetMap) -> {
      return Optional.ofNullable(assetMap.get("attributes"))
          .map(attr -> ((Map<String, Object>) attr).get("checksum"))
          .map(checksums -> ((Map<String, String>) checksums).get(hashType))
          .orElse(null);
    };

    // A null sample means getVersions received no hash. In that case stored sha1 values are
    // truncated, exactly as for a posted truncated SHA1.
    if (sampleHash == null || sampleHash.length() == TRUNCATED_SHA1_LENGTH) {
      return (assetMap) -> {
        String hash = extractor.apply(assetMap);
        return hash == null ? null : hash.substring(0, TRUNCATED_SHA1_LENGTH);
      };
    }

    return extractor;
  }

  @NotNull
  private String getHashType(final String sampleHash) {
    // A null hash counts as length 0 and so selects sha1. For example, length 40 gives sha1, 64
    // gives sha256, 128 gives sha512, and 32 throws 400.
    int hashLength = sampleHash == null ? 0 : sampleHash.length();

    switch (hashLength) {
      case TRUNCATED_SHA1_LENGTH:
      case SHA1_LENGTH:
      case 0:
        return "sha1";
      case SHA256_LENGTH:
        return "sha256";
      case SHA512_LENGTH:
        return "sha512";
      default:
        log.error("Unknown hash type for {}", sampleHash);
        throw new WebApplicationException("Unsupported hash type for " + sampleHash, BAD_REQUEST);
    }
  }

  // Returns a predicate that determines whether a ComponentDetails matches the given identifier's format and values
  // with the exception of the version.
  private static Predicate<ComponentDetails> versionlessMatch(final ComponentIdentifier original) {
    // These are the original's coordinate keys minus version. The size check below rejects
    // candidates with a different number of coordinates, such as one carrying an extra key.
    List<String> keys = original.getCoordinates().keySet().stream()
        .filter(Predicates.not("version"::equals))
        .collect(Collectors.toList());

    return (component) -> {
      ComponentIdentifier identifier = component.getComponentIdentifier();

      if (!identifier.getFormat().equals(original.getFormat())) {
        return false;
      }

      if (identifier.getCoordinates().size() != original.getCoordinates().size()) {
        return false;
      }

      // Objects.equal treats two nulls as equal, so a key whose value is null or missing on both
      // sides still matches.
      return keys.stream()
          .allMatch((key) -> Objects.equal(original.get(key), identifier.get(key)));
    };
  }
}
