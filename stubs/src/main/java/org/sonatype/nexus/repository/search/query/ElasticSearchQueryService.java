/*
 * Stand-in for the host's (Nexus) search service: instead of an Elasticsearch index, it evaluates the query
 * (bool must/filter/should/must_not, term, terms, wildcard, match_all, read from the builder's JSON) against a
 * document per stored component: repository_name, format, group, name (also as name.raw), version and assets
 * (each with name, content_type and attributes, e.g. assets.attributes.checksum.sha1). Hits carry the document
 * as their source.
 */
package org.sonatype.nexus.repository.search.query;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.elasticsearch.common.text.Text;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.common.xcontent.XContentHelper;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.internal.InternalSearchHit;
import org.sonatype.nexus.common.entity.EntityHelper;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.Component;
import org.sonatype.nexus.repository.storage.StorageFacet;
import org.sonatype.nexus.repository.storage.StorageTx;
import org.sonatype.nexus.transaction.Transactional;
import org.sonatype.nexus.transaction.UnitOfWork;

@Named
@Singleton
public class ElasticSearchQueryService
{
  private final RepositoryManager repositoryManager;

  @Inject
  public ElasticSearchQueryService(final RepositoryManager repositoryManager) {
    this.repositoryManager = repositoryManager;
  }

  public Iterable<SearchHit> browse(final QueryBuilder query) {
    Map<String, Object> json = XContentHelper.convertToMap(query.buildAsBytes(), false).v2();
    List<SearchHit> hits = new ArrayList<>();
    // Documents are rebuilt from storage on every call, so a commit shows up at once, unlike an
    // Elasticsearch index, which sees changes only after indexing and a refresh.
    for (Repository repository : repositoryManager.browse()) {
      for (Map.Entry<String, Map<String, Object>> document : documents(repository).entrySet()) {
        if (matches(json, document.getValue())) {
          hits.add(hit(hits.size(), document.getKey(), document.getValue()));
        }
      }
    }
    return hits;
  }

  private static Map<String, Map<String, Object>> documents(final Repository repository) {
    return Transactional.operation.withDb(repository.facet(StorageFacet.class).txSupplier()).call(() -> {
      StorageTx tx = UnitOfWork.currentTx();
      Map<String, Map<String, Object>> documents = new HashMap<>();
      for (Component component : tx.browseComponents(tx.findBucket(repository))) {
        List<Map<String, Object>> assets = new ArrayList<>();
        for (Asset asset : tx.browseAssets(component)) {
          Map<String, Object> document = new HashMap<>();
          document.put("name", asset.name());
          document.put("content_type", asset.contentType());
          document.put("attributes", asset.attributes().backing());
          assets.add(document);
        }
        Map<String, Object> document = new HashMap<>();
        document.put("repository_name", repository.getName());
        document.put("format", component.format());
        document.put("group", component.group());
        document.put("name", component.name());
        document.put("version", component.version());
        document.put("assets", assets);
        documents.put(EntityHelper.id(component).getValue(), document);
      }
      return documents;
    });
  }

  private static SearchHit hit(final int docId, final String id, final Map<String, Object> document) {
    try {
      return new InternalSearchHit(docId, id, new Text("component"), null)
          .sourceRef(XContentFactory.jsonBuilder().map(document).bytes());
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  @SuppressWarnings("unchecked")
  private static boolean matches(final Map<String, Object> query, final Map<String, Object> document) {
    Map.Entry<String, Object> clause = query.entrySet().iterator().next();
    Map<String, Object> body = (Map<String, Object>) clause.getValue();
    switch (clause.getKey()) {
      case "bool": {
        List<Map<String, Object>> should = clauses(body.get("should"));
        List<Map<String, Object>> required = clauses(body.get("must"));
        required.addAll(clauses(body.get("filter")));
        // minimum_should_match is ignored here, unlike Elasticsearch, which honours it; should
        // clauses are needed only when there is no must or filter clause.
        return required.stream().allMatch(q -> matches(q, document)) &&
            clauses(body.get("must_not")).stream().noneMatch(q -> matches(q, document)) &&
            (should.isEmpty() || !required.isEmpty() || should.stream().anyMatch(q -> matches(q, document)));
      }
      case "term":
        return field(body, document).stream().anyMatch(value -> value.equals(operand(body, "value").toString()));
      case "terms": {
        List<String> terms = new ArrayList<>();
        ((Collection<Object>) operand(body, null)).forEach(term -> terms.add(term.toString()));
        return field(body, document).stream().anyMatch(terms::contains);
      }
      case "wildcard": {
        Pattern pattern = Pattern.compile(Pattern.quote(operand(body, "wildcard").toString())
            .replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q"));
        return field(body, document).stream().anyMatch(value -> pattern.matcher(value).matches());
      }
      case "match_all":
        return true;
      default:
        // Any other query type, such as range, prefix or match, throws here, though Elasticsearch
        // supports it.
        throw new IllegalArgumentException("Unsupported query: " + clause.getKey());
    }
  }

  @SuppressWarnings("unchecked")
  private static List<Map<String, Object>> clauses(final Object clauses) {
    List<Map<String, Object>> list = new ArrayList<>();
    if (clauses instanceof Map) {
      list.add((Map<String, Object>) clauses);
    }
    else if (clauses != null) {
      list.addAll((List<Map<String, Object>>) clauses);
    }
    return list;
  }

  /**
   * The queried field's name: the body's key other than "boost".
   */
  private static String fieldName(final Map<String, Object> body) {
    return body.keySet().stream().filter(key -> !key.equals("boost")).findFirst().orElseThrow();
  }

  /**
   * The query's operand, given directly or, with a boost, under the key.
   */
  private static Object operand(final Map<String, Object> body, final String key) {
    Object operand = body.get(fieldName(body));
    return operand instanceof Map ? ((Map<?, ?>) operand).get(key) : operand;
  }

  /**
   * The document's values at the dotted field (name.raw is name), through nested lists.
   */
  private static List<String> field(final Map<String, Object> body, final Map<String, Object> document) {
    List<Object> values = List.of(document);
    for (String part : fieldName(body).replaceFirst("\\.raw$", "").split("\\.")) {
      List<Object> next = new ArrayList<>();
      for (Object value : values) {
        Object child = value instanceof Map ? ((Map<?, ?>) value).get(part) : null;
        if (child instanceof Collection) {
          next.addAll((Collection<?>) child);
        }
        else if (child != null) {
          next.add(child);
        }
      }
      values = next;
    }
    List<String> strings = new ArrayList<>();
    values.forEach(value -> strings.add(value.toString()));
    return strings;
  }
}
