package net.syredor.luna_npc.client.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Search-box matching for the picker screens. The query and the text are split into lower-cased
 * words at every character that is not a letter or digit, so "iron_sw", "iron sw" and "Iron Sw"
 * all search the same way. Every query word must match some word of the text: exactly, as a
 * prefix, as a substring, as a subsequence that starts on the same letter ("dmnd" for "diamond"),
 * or as the start of a word within a few typos ("daimond", "skeliton").
 *
 * <p>Scores are 0 or more for a match, higher for a better one, and -1 for no match.
 */
public final class FuzzySearch {
    private static final int EXACT = 100;
    private static final int PREFIX = 80;
    private static final int SUBSTRING = 50;
    private static final int SUBSEQUENCE = 30;
    private static final int TYPO = 20;

    private FuzzySearch() {
    }

    /**
     * The best score of the query against any of the texts, or -1 when none matches. An empty
     * query scores 0 against everything, so the callers' own order is kept.
     */
    public static int score(String query, String... texts) {
        List<String> queryWords = words(query);
        if (queryWords.isEmpty()) return 0;
        String joinedQuery = String.join(" ", queryWords);
        int best = -1;
        StringBuilder all = new StringBuilder();
        for (String text : texts) {
            if (text == null) continue;
            best = Math.max(best, scoreWords(queryWords, joinedQuery, words(text)));
            all.append(text).append(' ');
        }
        // Words spread over several texts (one from the name, one from the id) still match as a
        // whole, scored on the texts joined.
        if (best < 0 && texts.length > 1) best = scoreWords(queryWords, joinedQuery, words(all.toString()));
        return best;
    }

    /** True when the query matches any of the texts; an empty query matches everything. */
    public static boolean matches(String query, String... texts) {
        return score(query, texts) >= 0;
    }

    private static int scoreWords(List<String> queryWords, String joinedQuery, List<String> textWords) {
        if (textWords.isEmpty()) return -1;
        int total = 0;
        for (String queryWord : queryWords) {
            int best = -1;
            for (String textWord : textWords) {
                best = Math.max(best, scoreWord(queryWord, textWord));
                if (best == EXACT) break;
            }
            if (best < 0) return -1;
            total += best;
        }
        String joinedText = String.join(" ", textWords);
        // The query typed as it stands in the text ranks above scattered words, and the text
        // that is exactly the query ranks first.
        if (joinedText.equals(joinedQuery)) {
            total += 2 * EXACT;
        } else if (joinedText.contains(joinedQuery)) {
            total += SUBSTRING;
        }
        // Among equal matches, shorter texts come first ("Zombie" before "Zombie Villager").
        return Math.max(0, total - Math.min(20, textWords.size()));
    }

    private static int scoreWord(String queryWord, String textWord) {
        if (textWord.equals(queryWord)) return EXACT;
        if (textWord.startsWith(queryWord)) return PREFIX;
        if (textWord.contains(queryWord)) return SUBSTRING;
        if (queryWord.charAt(0) == textWord.charAt(0) && isSubsequence(queryWord, textWord)) return SUBSEQUENCE;
        // Short words get no typo allowance; anything of three letters would match too much.
        int allowed = queryWord.length() >= 8 ? 2 : queryWord.length() >= 4 ? 1 : 0;
        if (allowed == 0) return -1;
        int distance = prefixDistance(queryWord, textWord, allowed);
        return distance <= allowed ? TYPO - 5 * distance : -1;
    }

    private static boolean isSubsequence(String needle, String haystack) {
        int found = 0;
        for (int i = 0; i < haystack.length() && found < needle.length(); i++) {
            if (haystack.charAt(i) == needle.charAt(found)) found++;
        }
        return found == needle.length();
    }

    /**
     * The fewest single-letter edits (insert, delete, replace, or swap of two neighbours) that turn
     * the query word into some prefix of the text word, so a half-typed word with a typo still
     * counts. Results above the limit are only known to be above it.
     */
    private static int prefixDistance(String query, String text, int limit) {
        int n = query.length();
        int m = Math.min(text.length(), n + limit);
        int[][] d = new int[n + 1][m + 1];
        for (int i = 0; i <= n; i++) d[i][0] = i;
        for (int j = 0; j <= m; j++) d[0][j] = j;
        for (int i = 1; i <= n; i++) {
            for (int j = 1; j <= m; j++) {
                int cost = query.charAt(i - 1) == text.charAt(j - 1) ? 0 : 1;
                int value = Math.min(Math.min(d[i - 1][j] + 1, d[i][j - 1] + 1), d[i - 1][j - 1] + cost);
                if (i > 1 && j > 1 && query.charAt(i - 1) == text.charAt(j - 2)
                        && query.charAt(i - 2) == text.charAt(j - 1)) {
                    value = Math.min(value, d[i - 2][j - 2] + 1);
                }
                d[i][j] = value;
            }
        }
        int best = limit + 1;
        for (int j = Math.max(0, n - limit); j <= m; j++) best = Math.min(best, d[n][j]);
        return best;
    }

    private static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        if (text == null) return words;
        String lower = text.toLowerCase(Locale.ROOT);
        int start = -1;
        for (int i = 0; i <= lower.length(); i++) {
            boolean part = i < lower.length() && Character.isLetterOrDigit(lower.charAt(i));
            if (part && start < 0) {
                start = i;
            } else if (!part && start >= 0) {
                words.add(lower.substring(start, i));
                start = -1;
            }
        }
        return words;
    }
}
