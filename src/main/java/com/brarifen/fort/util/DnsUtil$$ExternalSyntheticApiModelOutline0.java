/*
 * Declares a final class with no fields, methods or constructors.
 */
package com.brarifen.fort.util;

public final class DnsUtil$$ExternalSyntheticApiModelOutline0 {
}
