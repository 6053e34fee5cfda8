/*
 * Declares an empty public final class that has no fields, methods or behavior.
 */
package com.fenteza.tw;

public final class GoerIapPlugin$$ExternalSyntheticBackportWithForwarding0 {}
