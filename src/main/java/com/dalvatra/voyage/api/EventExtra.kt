/*
 * Contract for an event to supply a comment string and an extra string.
 */
package com.dalvatra.voyage.api

interface EventExtra {

    fun comment(): String

    fun extra(): String

}
