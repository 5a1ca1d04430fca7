// Stand-in for DataDroid's DataException: a request whose answer could not be used.
package com.foxykeep.datadroid.exception;

public class DataException extends Exception {
}
