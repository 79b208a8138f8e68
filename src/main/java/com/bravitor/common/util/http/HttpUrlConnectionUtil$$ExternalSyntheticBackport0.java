/*
 * Declares an empty final class that has no fields, methods or behavior.
 */
package com.bravitor.common.util.http;

public final class HttpUrlConnectionUtil$$ExternalSyntheticBackport0 {}
