/*
 * Declares a final class with no fields, methods or state.
 */
package com.cyvevo.ondjoss.widget;

public final class EmptyHolder {}
