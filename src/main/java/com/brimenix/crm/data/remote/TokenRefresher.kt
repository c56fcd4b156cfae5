package com.brimenix.crm.data.remote

import android.content.Context
import com.brimenix.crm.data.Prefs
import com.brimenix.crm.data.Session

/**
 * 令牌过期后的自动刷新：调用 [AuthApi.refreshToken]，成功则把新凭证持久化到本地。
 *
 * 返回更新后的 Session（token 已替换为刷新后的值），
 * 刷新失败返回 null。
 */
object TokenRefresher {

    /**
     * 尝试刷新令牌；成功则更新本地存储并返回新 Session，失败返回 null。
     */
    suspend fun refresh(context: Context, session: Session): Session? {
        // A null from refreshToken means failure; nothing is stored then.
        val newToken = AuthApi.refreshToken(session) ?: return null
        // 持久化新 token。
        Prefs.updateSessionToken(context, newToken)
        // Other session fields are kept, so the retry uses the same user.
        return session.copy(token = newToken)
    }
}
