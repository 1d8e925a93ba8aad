package com.adventnet.servicedesk.common;

/**
 * A field of a module's form, whose allowed values a module may narrow.
 */
public class FieldDetail {
}
