package kd.epm.epbs.common.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.exception.KDBizException;

/** Stand-in for the base library's JSON helper (Jackson, unknown properties ignored). */
public class JSONUtils {
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static String toJson(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
    }

    public static <T> T parse(String json, Class<T> type) {
        try {
            return json == null || json.isEmpty() ? null : MAPPER.readValue(json, type);
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
