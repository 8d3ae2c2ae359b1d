/*
 * Declares an empty public class in the model package, with no fields or methods.
 */
package com.dalvatra.voyage.model;

public class PurchaseRecord_$$ExternalSynthetic0 {
}
