package com.github.rjeschke.jnibuild;

/**
 * Builder startup.
 *
 */
public class Build
{
    /**
     * Main entry point.
     *
     * @param args Main command-line arguments.
     */
    public static void main(final String[] args)
    {
        Builder builder = new Builder();

        // The builder's return value becomes the process exit code, 0 on success.
        System.exit(builder.run(args));
    }
}
