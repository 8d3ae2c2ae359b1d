/*
 * Carries closedTime as a Long and waitingDays as an Int, both mutable.
 */
package com.dalvatra.voyage.model.response

import com.dalvatra.lib.api.model.IModel

data class LogoutCheckRes(var closedTime: Long, var waitingDays: Int) : IModel
