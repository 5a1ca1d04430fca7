// Stand-in for DataDroid's CustomRequestException: base of an operation's own errors, reported to
// the listener's onRequestCustomError.
package com.foxykeep.datadroid.exception;

public abstract class CustomRequestException extends Exception {
}
