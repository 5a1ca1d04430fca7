/*
 * Empty throwable type with no fields, message or behaviour of its own.
 */
package com.melvinia.onlineshield.exceptions;

public class VPNOutOfCapacityException extends Throwable {

}
