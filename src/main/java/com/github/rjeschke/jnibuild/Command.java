package com.github.rjeschke.jnibuild;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.List;

/**
 * Command execution utility.
 *
 */
public final class Command
{
    private Command()
    {
        // Do nothing
    }

    /**
     * Execute a command.
     *
     * @param pb A prepared {@link ProcessBuilder} instance.
     * @param mute Muted output?
     * @return A {@link Result} instance.
     * @throws IOException on errors.
     */
    public static final Result execute(final ProcessBuilder pb, final boolean mute) throws IOException
    {
        // Both pipes are drained concurrently before the exit status is read. Reading them one
        // after another could stall a child that fills the other pipe.
        final Process p = pb.start();
        // With mute, the output is not shown but is still returned in Result.
        final StreamRedirect err = new StreamRedirect(p.getErrorStream(), mute ? null : System.err);
        final StreamRedirect out = new StreamRedirect(p.getInputStream(), mute ? null : System.out);

        err.start();
        out.start();

        // Both outputs are fully collected before waiting on the process.
        final String errOut = err.waitFor();
        final String stdOut = out.waitFor();

        try
        {
            p.waitFor();
        }
        catch (InterruptedException e)
        {
            // Keep the interrupt for the caller; the exit value is not known yet.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Interrupted while waiting for " + pb.command().get(0));
        }

        return new Result(p.exitValue(), stdOut, errOut);
    }

    /**
     * Execute a command.
     *
     * @param command The command to execute.
     * @return A {@link Result} instance.
     * @throws IOException on errors.
     */
    public static final Result execute(final List<String> command) throws IOException
    {
        final ProcessBuilder pb = new ProcessBuilder(command);
        return execute(pb, false);
    }

    /**
     * Execute a command.
     *
     * @param command The command to execute.
     * @return A {@link Result} instance.
     * @throws IOException on errors.
     */
    public static final Result execute(final String... command) throws IOException
    {
        final ProcessBuilder pb = new ProcessBuilder(command);
        return execute(pb, false);
    }

    /**
     * Simple version of <code>Process</code>.
     */
    public static class Result
    {
        /** Return value. */
        public final int returnValue;
        /** Standard output. */
        public final String stdOut;
        /** Error output. */
        public final String errOut;

        /**
         * Constructor.
         *
         * @param returnValue Return value of the process.
         * @param stdOut Standard output.
         * @param errOut Error output.
         */
        public Result(final int returnValue, final String stdOut, final String errOut)
        {
            this.returnValue = returnValue;
            this.stdOut = stdOut;
            this.errOut = errOut;
        }
    }
}
