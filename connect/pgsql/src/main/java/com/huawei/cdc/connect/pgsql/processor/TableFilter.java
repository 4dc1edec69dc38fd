/*
 * Works out the set of table names a PostgreSQL connector should capture, from comma-separated
 * whitelist and blacklist settings checked against the database's tables. filter first loads a map
 * from each table to the names it expands to (a partitioned table to its partitions) and hands
 * that same map to the TaskProcessor. It then builds the result in three steps: whitelist entries
 * (all tables when the whitelist is "*"), then blacklist removal, then exact whitelist names that
 * are keys of the map, which are added last. Whitelist entries are lower-cased, and every pattern
 * is matched as a case-insensitive regular expression against the whole name.
 */
package com.huawei.cdc.connect.pgsql.processor;

import com.huawei.cdc.connect.pgsql.config.ConnectorConfig;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TableFilter {
  private static final String[] WILDCARDS = {"?", "*", "\\", ".", "+"};

  public Set<String> filter(ConnectorConfig config, TaskProcessor taskProcessor) {
    String whitelist = config.getWhitelist();
    String blacklist = config.getBlacklist();
    Set<String> tables = new HashSet<>();
    Map<String, Set<String>> tablePartitions = getAllTablesWithPartitions(config);
    // The TaskProcessor keeps this map, so it is stored before either return path runs.
    taskProcessor.setTablePartitions(tablePartitions);

    if ("*".equals(config.getWhitelist())
        && "".equals(config.getBlacklist())) { // this is default if whitelist and blacklist are not
      // set.
      for (Set<String> s : tablePartitions.values()) {
        tables.addAll(s);
      }
      return tables;
    }

    Set<String> whiteListWithoutWildcard = new HashSet<>();
    Set<String> qualifiedTables = new HashSet<>();

    if (!"*".equals(whitelist)) {
      processWhitelist(whitelist, tablePartitions, whiteListWithoutWildcard, qualifiedTables);
    } else {
      for (Set<String> s : tablePartitions.values()) {
        qualifiedTables.addAll(s);
      }
    }

    if (!"".equals(blacklist)) {
      // Each entry is a full-name regex matched case-insensitively. Exact whitelist names are
      // re-added at the end, so a blacklist cannot remove them.
      String[] blackPatterns = blacklist.split(",");
      Arrays.stream(blackPatterns).forEach(pattern -> qualifiedTables.removeIf(table -> match(table, pattern)));
    }

    // Exact names go in after the blacklist step, so whitelisting "orders" keeps every partition
    // of orders even if a blacklist entry matches them.
    qualifiedTables.addAll(whiteListWithoutWildcard); // all exact matches
    return qualifiedTables;
  }

  private void processWhitelist(String whitelist, Map<String, Set<String>> tablePartitions, Set<String> whiteListWithoutWildcard, Set<String> qualifiedTables) {
    String[] whitePatterns = whitelist.split(",");
    Arrays.stream(whitePatterns)
            .forEach(pattern -> {
              pattern = pattern.toLowerCase(Locale.ENGLISH);
              // Any of ? * \ . + makes the entry a regex, so "public.orders" counts as a pattern
              // and its "." matches any character.
              boolean isPattern = isPattern(pattern);
              if (isPattern) {
                for (Map.Entry<String, Set<String>> table : tablePartitions.entrySet()) {
                  // A pattern is tested against the map keys, and a match brings in every
                  // partition under that key.
                  if (match(table.getKey(), pattern)) {
                    qualifiedTables.addAll(table.getValue());
                  }
                }
              } else {
                //check if partitioned table, if so return all partitions
                //else return the table itself
                if (tablePartitions.containsKey(pattern)) {
                  whiteListWithoutWildcard.addAll(tablePartitions.get(pattern));
                } else {
                  // A plain name that is not a key is matched against each partition name and each
                  // unpartitioned table name instead.
                  for (Set<String> partitionedValues : tablePartitions.values()) {
                    for (String tableName : partitionedValues) {
                      if (match(tableName, pattern)) {
                        qualifiedTables.add(tableName);
                      }
                    }
                  }
                }
              }
            });
  }

  private boolean isPattern(String pattern) {
    for (String c : WILDCARDS) {
      if (pattern.contains(c)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Method to get Postgres Partitions and table names
   * @param config    Connector Configuration
   * @return          Returns map containing partition table and list of its partitions
   */
  public Map<String, Set<String>> getAllTablesWithPartitions(ConnectorConfig config) {
    PgDbConnection pgDbConnection = new PgDbConnection(config);
    pgDbConnection.createConnection();
    Map<String, Set<String>> tables = pgDbConnection.getAllTablesWithPartitions(config);
    return tables;
  }

  private boolean match(String table, String pattern) {
    // The pattern is compiled on every call, and matches() needs the whole table name to match,
    // not a substring.
    Pattern re = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
    Matcher matcher = re.matcher(table);
    return matcher.matches();
  }

}
