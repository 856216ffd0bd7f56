package com.github.rjeschke.jnibuild;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

/**
 * Thread that drains a stream, echoes it and keeps all that was read.
 *
 */
public class StreamRedirect extends Thread
{
    private final InputStream input;
    private final PrintStream output;
    private final ByteArrayOutputStream collected = new ByteArrayOutputStream();

    /**
     * Constructor.
     *
     * @param input The stream to drain.
     * @param output Where to echo it, <code>null</code> for mute.
     */
    public StreamRedirect(final InputStream input, final PrintStream output)
    {
        this.input = input;
        this.output = output;
    }

    @Override
    public void run()
    {
        final byte[] buffer = new byte[4096];
        try
        {
            int n;
            while ((n = this.input.read(buffer)) != -1)
            {
                this.collected.write(buffer, 0, n);
                if (this.output != null)
                {
                    this.output.write(buffer, 0, n);
                    this.output.flush();
                }
            }
        }
        catch (IOException e)
        {
            // The stream ended, keep what was read.
        }
    }

    /**
     * Wait for the end of the stream.
     *
     * @return All that was read.
     */
    public String waitFor()
    {
        try
        {
            this.join();
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        return new String(this.collected.toByteArray());
    }
}
