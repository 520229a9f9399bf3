/*
 * Declares an empty public final class with no members or behavior.
 */
package org.misavex.networkgpstest;

public final class MainActivity$$ExternalSyntheticBackport2 {
}
