/*
 * Google sign-in through one cached GoogleSignInClient, built with a server client ID to request
 * an ID token. sign hands the client to a LoginImpl that shows the sign-in screen. signOut uses
 * the cached client, or builds one first if an ID is given.
 */
package com.dalvatra.lib.authentication.google

import android.content.Context
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.dalvatra.lib.api.ICallback
import com.dalvatra.lib.api.onCallback

/**
 * google登入
 *
 */
object GoogleClient {

    private var client: GoogleSignInClient? = null

    private fun getOrCreateClient(context: Context, serverClientId: String): GoogleSignInClient {
        // The client is built once. Later calls reuse it even when a different serverClientId is
        // passed.
        if (client == null) {
            val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(serverClientId)
                .build()
            client = GoogleSignIn.getClient(context, options)
        }
        return client!!
    }

    fun sign(
        context: Context,
        serverClientId: String,
        callback: ICallback<GoogleSignInAccount>
    ) {
        val signInClient = getOrCreateClient(context, serverClientId)
        val loginImpl = LoginImpl(signInClient, callback)
        loginImpl.start()
    }

    fun signOut(context: Context, serverClientId: String?, callback: ICallback<Unit>?) {
        if (null != serverClientId && serverClientId.isNotEmpty() && client == null) {
            getOrCreateClient(context, serverClientId)
        }
        if (client != null) {
            // SUCCESS is reported right after calling signOut, without waiting for its task.
            client!!.signOut()
            callback?.let {
                onCallback(callback, GoogleCode.SUCCESS)
            }
        } else {
            // No cached client and no usable ID means NOT_LOGIN.
            callback?.let {
                onCallback(callback, GoogleCode.NOT_LOGIN)
            }
        }
    }
}
