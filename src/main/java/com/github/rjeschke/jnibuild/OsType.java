package com.github.rjeschke.jnibuild;

/**
 * OS types.
 *
 */
public enum OsType
{
    /** Windows */
    WINDOWS,
    /** Mac */
    MAC,
    /** Linux or other unix */
    LINUX,
    /** Unknown */
    UNKNOWN
}
