package com.github.rjeschke.jnibuild;

/**
 * OS ID.
 *
 */
public class OsIdentifier
{
    /** The OS. */
    public final OsType os;
    /** The architecture. */
    public final int arch;

    /**
     * Constructor.
     *
     * @param os The OS.
     * @param arch The architecture.
     */
    public OsIdentifier(final OsType os, final int arch)
    {
        this.os = os;
        this.arch = arch;
    }

    /**
     * Return a string representation.
     *
     * @return OS string.
     */
    @Override
    public String toString()
    {
        // OS name in lower case followed by the arch number, so LINUX and 64 give "linux64". This
        // is used as the resource folder name and the "$$arch$$" value.
        return this.os.toString().toLowerCase() + this.arch;
    }
}
