/*
 * Holds LineConfig's single read-only, non-null channelId string as an IModel.
 */
package com.dalvatra.voyage.model.response

import com.dalvatra.lib.api.model.IModel

data class LineConfig(val channelId: String) : IModel
