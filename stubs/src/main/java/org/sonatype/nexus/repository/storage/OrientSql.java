/*
 * Part of the storage stand-in for the host's (Nexus) Orient queries: evaluates the SQL fragments callers pass -
 * a WHERE clause of comparisons (=, !=, <>, <, >, <=, >=, LIKE) between a field and a :parameter or literal,
 * IS [NOT] NULL, AND, OR, NOT and parentheses, and a suffix of ORDER BY, SKIP and LIMIT - against entity records
 * (field maps; a dotted name such as attributes.firewall.x reaches into nested maps).
 */
package org.sonatype.nexus.repository.storage;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import static com.google.common.base.Preconditions.checkArgument;

final class OrientSql
{
  private static final Pattern TOKEN =
      Pattern.compile("\\s*(:\\w+|'(?:[^']|'')*'|\"[^\"]*\"|<=|>=|<>|!=|=|<|>|\\(|\\)|,|[^\\s=<>!(),]+)");

  private final String text;

  private final Map<String, ?> params;

  private final List<String> tokens = new ArrayList<>();

  private int pos;

  private OrientSql(final String text, final Map<String, ?> params) {
    this.text = text.trim();
    this.params = params;
    Matcher matcher = TOKEN.matcher(this.text);
    for (int at = 0; at < this.text.length(); at = matcher.end()) {
      matcher.region(at, this.text.length());
      checkArgument(matcher.lookingAt(), "Unsupported query: %s", text);
      tokens.add(matcher.group(1));
    }
  }

  /**
   * The rows whose records match the where clause (all when null), ordered and cut as the suffix says.
   */
  static <T> List<T> select(
      final Collection<T> rows,
      final Function<T, Map<String, Object>> record,
      @Nullable final String where,
      final Map<String, ?> params,
      @Nullable final String suffix)
  {
    Predicate<Map<String, Object>> filter = where == null || where.isBlank() ? r -> true : new OrientSql(where, params).where();
    Stream<Map.Entry<T, Map<String, Object>>> result = rows.stream()
        .map(row -> Map.entry(row, record.apply(row)))
        .filter(entry -> filter.test(entry.getValue()));
    OrientSql tail = new OrientSql(suffix == null ? "" : suffix, params);
    while (tail.more()) {
      if (tail.accept("ORDER")) {
        tail.expect("BY");
        result = result.sorted(Map.Entry.comparingByValue(tail.order()));
      }
      else if (tail.accept("SKIP") || tail.accept("OFFSET")) {
        result = result.skip(Long.parseLong(tail.next()));
      }
      else if (tail.accept("LIMIT")) {
        long limit = Long.parseLong(tail.next());
        result = limit < 0 ? result : result.limit(limit);
      }
      else {
        // Other suffixes, such as GROUP BY, which OrientDB SQL supports, throw here.
        throw new IllegalArgumentException("Unsupported query suffix: " + suffix);
      }
    }
    return result.map(Map.Entry::getKey).collect(Collectors.toList());
  }

  @Nullable
  static Object value(final Map<String, Object> record, final String field) {
    Object value = record;
    for (String part : field.split("\\.")) {
      if (!(value instanceof Map)) {
        return null;
      }
      value = ((Map<?, ?>) value).get(part);
    }
    return value;
  }

  private boolean more() {
    return pos < tokens.size();
  }

  private String next() {
    checkArgument(more(), "Unexpected end of query: %s", text);
    return tokens.get(pos++);
  }

  private boolean accept(final String keyword) {
    if (more() && tokens.get(pos).equalsIgnoreCase(keyword)) {
      pos++;
      return true;
    }
    return false;
  }

  private void expect(final String keyword) {
    checkArgument(accept(keyword), "Expected %s in query: %s", keyword, text);
  }

  private Predicate<Map<String, Object>> where() {
    Predicate<Map<String, Object>> predicate = or();
    checkArgument(!more(), "Unsupported query: %s", text);
    return predicate;
  }

  private Predicate<Map<String, Object>> or() {
    Predicate<Map<String, Object>> predicate = and();
    while (accept("OR")) {
      predicate = predicate.or(and());
    }
    return predicate;
  }

  private Predicate<Map<String, Object>> and() {
    Predicate<Map<String, Object>> predicate = unary();
    while (accept("AND")) {
      predicate = predicate.and(unary());
    }
    return predicate;
  }

  private Predicate<Map<String, Object>> unary() {
    if (accept("NOT")) {
      return unary().negate();
    }
    if (accept("(")) {
      Predicate<Map<String, Object>> predicate = or();
      expect(")");
      return predicate;
    }
    String field = field(next());
    if (accept("IS")) {
      boolean not = accept("NOT");
      // IS DEFINED and IS NOT DEFINED, which OrientDB SQL also accepts, fail this check here.
      expect("NULL");
      return record -> (value(record, field) == null) != not;
    }
    String operator = next().toUpperCase();
    Object operand = operand(next());
    return record -> test(value(record, field), operator, operand);
  }

  private Comparator<Map<String, Object>> order() {
    Comparator<Map<String, Object>> order = null;
    do {
      String field = field(next());
      Comparator<Map<String, Object>> by =
          Comparator.comparing(record -> value(record, field), Comparator.nullsFirst(OrientSql::compare));
      if (accept("DESC")) {
        by = by.reversed();
      }
      else {
        accept("ASC");
      }
      order = order == null ? by : order.thenComparing(by);
    }
    while (accept(","));
    return order;
  }

  private static String field(final String token) {
    return token.replace("`", "");
  }

  @Nullable
  private Object operand(final String token) {
    if (token.startsWith(":")) {
      return params.get(token.substring(1));
    }
    if (token.startsWith("'")) {
      return token.substring(1, token.length() - 1).replace("''", "'");
    }
    if (token.startsWith("\"")) {
      return token.substring(1, token.length() - 1);
    }
    if (token.equalsIgnoreCase("null")) {
      return null;
    }
    return token.matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(token) : token;
  }

  private static boolean test(@Nullable final Object left, final String operator, @Nullable final Object right) {
    if (left == null || right == null) {
      return false;
    }
    if (operator.equals("LIKE")) {
      return left.toString().matches(Pattern.quote(right.toString()).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"));
    }
    int c = compare(left, right);
    switch (operator) {
      case "=":
        return c == 0;
      case "!=":
      case "<>":
        return c != 0;
      case "<":
        return c < 0;
      case ">":
        return c > 0;
      case "<=":
        return c <= 0;
      case ">=":
        return c >= 0;
      default:
        // Operators that OrientDB SQL also supports, such as IN, CONTAINS or MATCHES, reach this
        // branch and throw, but only when both sides are non-null, since a null side returns false
        // first.
        throw new IllegalArgumentException("Unsupported operator: " + operator);
    }
  }

  /**
   * Numbers (or numeric text compared with a number) by value, anything else as text.
   */
  private static int compare(final Object left, final Object right) {
    if (left instanceof Number || right instanceof Number) {
      try {
        return new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString()));
      }
      catch (NumberFormatException e) {
        // not both numeric: compare as text
      }
    }
    return left.toString().compareTo(right.toString());
  }
}
