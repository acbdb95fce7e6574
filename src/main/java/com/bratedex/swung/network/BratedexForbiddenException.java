/*
 * Unchecked exception that SendHeartNtw.send throws when the server answers 401.
 */
package com.bratedex.swung.network;

public class BratedexForbiddenException extends RuntimeException {
}
