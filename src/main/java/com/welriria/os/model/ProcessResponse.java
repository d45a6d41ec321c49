/*
 * Immutable record pairing an int status with a String result, each exposed through a generated
 * accessor.
 */
package com.welriria.os.model;

public record ProcessResponse(int status, String result) {
}
