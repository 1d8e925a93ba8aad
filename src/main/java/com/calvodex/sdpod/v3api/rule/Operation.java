/*
 * Holds the string constants for the condition names used in rule conditions; neither class can be
 * instantiated.
 */
package com.calvodex.sdpod.v3api.rule;

/**
 * The operations of a rule's conditions.
 */
public class Operation {

    /**
     * Constants only; both constructors are private so no instance is ever made.
     */
    private Operation() {
    }

    /**
     * The condition names a rule's condition takes.
     */
    public static final class Conditions {

        /** The value of the field is greater than the condition's value. */
        public static final String GT = "greater than"; //NO I18N

        private Conditions() {
        }
    }
}
