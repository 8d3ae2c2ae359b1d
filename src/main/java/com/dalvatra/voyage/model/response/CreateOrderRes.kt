/*
 * Pairs a Credential and an OrderResponse in one mutable IModel.
 */
package com.dalvatra.voyage.model.response

import com.dalvatra.lib.api.model.IModel

data class CreateOrderRes(var credential: Credential, var order: OrderResponse) : IModel
