package com.brimenix.crm.data.remote

/** 令牌被服务器拒绝（HTTP 401），需要刷新或重新登录后重试。 */
class TokenExpiredException : Exception("登录已过期")
