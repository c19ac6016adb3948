/*
 * Encoding here only wraps the text in Base64 behind a fixed prefix, unlike the host, which
 * encrypts it.
 */
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Stand-in for the host's reversible encryption of secrets; decode passes plain text through. */
public class Encrypters {
    private static final String PREFIX = "enc:";

    public static String encode(String text) {
        if (text == null || text.startsWith(PREFIX)) {
            return text;
        }
        return PREFIX + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String decode(String text) {
        if (text == null || !text.startsWith(PREFIX)) {
            return text;
        }
        return new String(Base64.getDecoder().decode(text.substring(PREFIX.length())), StandardCharsets.UTF_8);
    }
}
