package ru.caltaria.stosps.Core;

/**
 * Single-method callback taking no arguments and returning nothing.
 */
public interface CallbackCaller {
    void callback();
}
