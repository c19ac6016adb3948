/*
 * Issues access tokens for server-sent event streams to the current user. Each token is recorded
 * with its owner and expiry in an application cache so it can be checked later.
 */
package kd.epm.epic.business.diagnosis.helper;

import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.entity.cache.AppCache;
import kd.epm.epic.common.diagnosis.dto.token.AccessTokenDTO;

/**
 * 对话工作流助手
 */
public class WorkflowDialogueHelper {
    /** 令牌有效期（毫秒） */
    private static final long EXPIRE = 2 * 60 * 60 * 1000L;

    private WorkflowDialogueHelper() {
    }

    /**
     * 为当前用户生成 SSE 访问令牌；令牌 -> 用户存入应用缓存，供校验
     */
    public static AccessTokenDTO getSSEAccessToken() {
        // A random UUID with its dashes removed gives a 32-character hex token.
        String token = UUID.randomUUID().toString().replace("-", "");
        long expireTime = System.currentTimeMillis() + EXPIRE;
        // The cache value has the form "userId:expiryMillis", and the expiry is two hours after
        // issue.
        AppCache.get("epm-epic-sse").put("token_" + token, RequestContext.get().getCurrUserId() + ":" + expireTime);
        return new AccessTokenDTO(token, expireTime);
    }
}
