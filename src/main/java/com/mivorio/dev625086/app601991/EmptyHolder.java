/*
 * Declares an empty final class with no members or behavior.
 */
package com.mivorio.dev625086.app601991;

public final class EmptyHolder
{
}
