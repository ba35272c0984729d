/*
 * Final class with no members, so it holds nothing and offers no methods.
 */
package com.cyvevo.ondjoss.components;

public final class EmptyHolder {
}
