/*
 * Login outcome: either an error message or the Session obtained on success.
 */
package com.brimenix.crm.data.remote

import com.brimenix.crm.data.Session

sealed interface LoginResult {
    data class Failure(val message: String) : LoginResult
    data class Success(val session: Session) : LoginResult
}
