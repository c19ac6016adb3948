/*
 * Reads the privacy agreement HTML from the classpath and returns it as a UTF-8 string. A missing
 * resource or a read error is raised as KDBizException.
 */
package kd.epm.epic.business.diagnosis.privacy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import kd.bos.exception.KDBizException;

/**
 * 隐私协议内容
 */
public class PrivacyInfoHelper {
    private static final String RESOURCE = "privacy/epic_privacy_agreement.html";

    public static String getPrivacyAgreement() {
        try (InputStream in = PrivacyInfoHelper.class.getClassLoader().getResourceAsStream(RESOURCE)) {
            if (in == null) {
                // A missing resource raises an error whose message is the resource path.
                throw new KDBizException(RESOURCE);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Copies the stream in 4 KB chunks until read reports no more bytes.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
