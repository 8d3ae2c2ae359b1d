/*
 * Holds FacebookConfig's clientId and clientToken as read-only, non-null strings.
 */
package com.dalvatra.voyage.model.response

import com.dalvatra.lib.api.model.IModel

data class FacebookConfig(val clientId: String, val clientToken: String) : IModel
