/*
 * Base for string validators: subclasses implement validate, and validateOrThrow turns a false
 * result into an unchecked exception naming the subclass and the rejected value.
 */
package com.melvinia.onlineshield.validators;

public abstract class Validator {
    public abstract boolean validate(String value);

    public void validateOrThrow(String value) {
        if (!validate(value)) {
            throw new ValidatorException(getValidatorName(), value);
        }
    }

    protected String getValidatorName() {
        return getClass().getSimpleName();
    }

    public static class ValidatorException extends IllegalArgumentException {
        public ValidatorException(String myName, String value) {
            super(String.format("%s: cannot validate input: %s", myName, value));
        }
    }
}
