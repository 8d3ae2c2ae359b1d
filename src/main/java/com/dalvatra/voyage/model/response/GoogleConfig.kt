/*
 * Holds GoogleConfig's single read-only, non-null clientId string as an IModel.
 */
package com.dalvatra.voyage.model.response

import com.dalvatra.lib.api.model.IModel

data class GoogleConfig(val clientId: String) : IModel
