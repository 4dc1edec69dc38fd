package com.huawei.cdc.common.util;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.kafka.common.config.AbstractConfig;

/**
 * This class handles whitelist and blacklist pattern matching for tables.
 */
public class WhitelistBlacklistHandler {

    /**
     * To determine if a fully qualified table name is valid or not based on the
     * whitelist or blacklist.
     * 
     * @param table  table.
     * @param config config.
     * @return boolean
     */
    public static boolean isValidTable(String table, AbstractConfig config) {
        Map<String, String> configMap = config.originalsStrings();
        String blacklist = configMap.getOrDefault("blacklist", "");
        String whitelist = configMap.getOrDefault("whitelist", "*");
        // With the defaults, whitelist "*" and an empty blacklist, every table passes.
        boolean isTableFilterAbsent = "*".equals(whitelist) && "".equals(blacklist);
        if (isTableFilterAbsent) {
            return true;
        }
        // "*" is a literal marker, not a regex. With it, only the blacklist applies.
        if ("*".equals(whitelist)) {
            String[] blackPatterns = blacklist.split(",");
            for (String blackPattern : blackPatterns) {
                if (match(table, blackPattern)) {
                    return false;
                }
            }
            return true;
        }
        // Patterns are split on commas without trimming, so spaces after commas belong to the
        // pattern.
        String[] whitePatterns = whitelist.split(",");
        String[] blackPatterns = blacklist.split(",");

        boolean isMatched = false;
        for (String whitePattern : whitePatterns) {
            // An exact, case-sensitive match passes even if the table is blacklisted. Regex
            // matches ignore case.
            if (whitePattern.equals(table)) { // exact match
                return true;
            } else if (match(table, whitePattern)) {
                isMatched = true;
            }
        }
        if (!isMatched) {
            return false;
        }
        // An empty blacklist splits to [""], which matches only an empty table name.
        for (String blackPattern : blackPatterns) {
            if (match(table, blackPattern)) {
                return false;
            }
        }
        return true;
    }

    /**
     * To determine if fully quantified table name matches a regular expression
     * pattern.
     * 
     * @param table   table.
     * @param pattern pattern.
     * @return boolean
     */
    public static boolean match(String table, String pattern) {
        // The regex must match the whole name and is compiled on each call. An invalid pattern
        // throws PatternSyntaxException.
        Pattern tblPattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        Matcher matcher = tblPattern.matcher(table);
        return matcher.matches();
    }
}
