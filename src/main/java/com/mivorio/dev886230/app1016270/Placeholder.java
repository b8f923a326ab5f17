/*
 * Declares an empty final class with no fields, methods or behaviour.
 */
package com.mivorio.dev886230.app1016270;

public final class Placeholder {
}
