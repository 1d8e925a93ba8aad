/*
 * Names the three kinds of write a listener may be told of.
 */
package com.calvodex.sdpod.v3api.listener;

/**
 * The kind of write an entity event is about.
 */
public enum EventType {
    ADD, UPDATE, DELETE
}
