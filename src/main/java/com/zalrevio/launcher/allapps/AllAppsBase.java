/*
 * Declares an empty abstract base type with no fields or methods.
 */
package com.zalrevio.launcher.allapps;

public abstract class AllAppsBase {
}
