/*
 * Declares an empty singleton object visible only inside this module.
 */
package com.dalvatra.voyage.net

internal object NetSingleton
