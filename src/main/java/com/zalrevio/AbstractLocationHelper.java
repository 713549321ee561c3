/*
 * Declares an empty abstract class that has no members of its own.
 */
package com.zalrevio;

public abstract class AbstractLocationHelper {}
