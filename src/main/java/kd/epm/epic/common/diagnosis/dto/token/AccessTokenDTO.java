/*
 * Immutable pair of an access token and its expiry value; nothing here checks whether the token
 * has expired.
 */
package kd.epm.epic.common.diagnosis.dto.token;

/**
 * SSE 接口的访问令牌
 */
public class AccessTokenDTO {
    private String accessToken;
    private long expireTime;

    public AccessTokenDTO(String accessToken, long expireTime) {
        this.accessToken = accessToken;
        this.expireTime = expireTime;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public long getExpireTime() {
        return expireTime;
    }
}
