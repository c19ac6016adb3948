/*
 * Screens input text for sensitive words and for personal data. The word list is loaded once, at
 * class initialization, from the classpath resource and lowercased. validate runs the requested
 * checks in the given order and returns the first hit together with a user message. The
 * personal-data check tries mobile numbers, ID numbers with a valid check character, emails and
 * then card numbers that pass the Luhn test, returning the first match.
 */
package kd.epm.epic.common.diagnosis.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;

/**
 * 输入内容安全校验：敏感词（资源 epic/sensitive_words.txt，每行一个）与个人隐私信息
 */
public class InputSecurityValidator {

    /**
     * 11 digits starting with 1 and then 3–9; the lookarounds reject runs inside longer digit
     * strings, so a 12-digit run does not match.
     */
    private static final Pattern MOBILE = Pattern.compile("(?<!\\d)1[3-9]\\d{9}(?!\\d)");
    /**
     * 18 characters: a nonzero digit, 16 digits and a final digit or X.
     */
    private static final Pattern ID_CARD = Pattern.compile("(?<!\\d)[1-9]\\d{16}[\\dXx](?![\\dXx])");
    private static final Pattern EMAIL = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}");
    /**
     * 16 to 19 digits starting with 3 to 6, checked with luhn afterwards.
     */
    private static final Pattern BANK_CARD = Pattern.compile("(?<!\\d)[3-6]\\d{15,18}(?!\\d)");
    /**
     * If the resource is missing the list is empty and the word check never hits; an IOException
     * while reading fails class initialization.
     */
    private static final List<String> WORDS = loadWords();

    public enum RiskType {
        SENSITIVE_CONTENT, PII_LEAK
    }

    public static class ValidationResult {
        private final RiskType riskType;
        private final String hit;
        private final String message;

        private ValidationResult(RiskType riskType, String hit, String message) {
            this.riskType = riskType;
            this.hit = hit;
            this.message = message;
        }

        /**
         * Only the result built with all nulls counts as safe.
         */
        public boolean isSafe() {
            return riskType == null;
        }

        public RiskType getRiskType() {
            return riskType;
        }

        public String getHit() {
            return hit;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * 按给定顺序校验，返回第一处命中；空白文本视为安全
     */
    public static ValidationResult validate(String text, RiskType... types) {
        // Null or blank text, null types or an empty types array all give a safe result.
        if (text != null && !text.trim().isEmpty() && types != null) {
            for (RiskType type : types) {
                // Every type other than SENSITIVE_CONTENT runs the personal-data check.
                String hit = type == RiskType.SENSITIVE_CONTENT ? findWord(text) : findPii(text);
                if (hit != null) {
                    String msg = type == RiskType.SENSITIVE_CONTENT
                            ? ResManager.loadKDString("输入内容包含敏感信息“%s”，请修改后重试。", "InputSecurityValidator_0", "epm-epic-common", hit)
                            : ResManager.loadKDString("输入内容疑似包含个人隐私信息，请脱敏后重试。", "InputSecurityValidator_1", "epm-epic-common");
                    return new ValidationResult(type, hit, msg);
                }
            }
        }
        return new ValidationResult(null, null, null);
    }

    private static String findWord(String text) {
        // Both sides are lowercased, so the match is a case-insensitive substring test and returns
        // the first word in file order.
        String lower = text.toLowerCase(Locale.ROOT);
        for (String word : WORDS) {
            if (lower.contains(word)) {
                return word;
            }
        }
        return null;
    }

    private static String findPii(String text) {
        Matcher m = MOBILE.matcher(text);
        if (m.find()) {
            return m.group();
        }
        m = ID_CARD.matcher(text);
        // Scanning continues past candidates with a wrong check character, so a later valid number
        // is still found.
        while (m.find()) {
            if (idCheckDigit(m.group())) {
                return m.group();
            }
        }
        m = EMAIL.matcher(text);
        if (m.find()) {
            return m.group();
        }
        m = BANK_CARD.matcher(text);
        while (m.find()) {
            if (luhn(m.group())) {
                return m.group();
            }
        }
        return null;
    }

    /**
     * Multiplies each of the first 17 digits by its weight, takes the sum mod 11 as an index into
     * the check table and compares the result with the last character uppercased; a sum of 167
     * gives 167 % 11 = 2, so the check character must be X.
     */
    private static boolean idCheckDigit(String id) {
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * weights[i];
        }
        return "10X98765432".charAt(sum % 11) == Character.toUpperCase(id.charAt(17));
    }

    /**
     * From the rightmost digit, every second digit is doubled and 9 is subtracted when the double
     * exceeds 9 (7 → 14 → 5); the number passes when the sum is divisible by 10, e.g. "18" gives 8
     * + 2 = 10.
     */
    private static boolean luhn(String card) {
        int sum = 0;
        for (int i = card.length() - 1, k = 0; i >= 0; i--, k++) {
            int d = card.charAt(i) - '0';
            if (k % 2 == 1) {
                d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            }
            sum += d;
        }
        return sum % 10 == 0;
    }

    private static List<String> loadWords() {
        List<String> words = new ArrayList<>();
        try (InputStream in = InputSecurityValidator.class.getClassLoader().getResourceAsStream("epic/sensitive_words.txt")) {
            if (in != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are trimmed and blank lines skipped, so stray spaces never form part
                    // of a word.
                    if (!line.trim().isEmpty()) {
                        words.add(line.trim().toLowerCase(Locale.ROOT));
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("sensitive words", e);
        }
        return words;
    }
}
