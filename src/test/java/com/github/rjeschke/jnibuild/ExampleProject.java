/*
 * Makes a working copy of the example folder, found relative to the working directory, in a given
 * folder and leaves out example/target. Tests change the copy with write and append and build it
 * with run. run stores what the builder printed in out and err.
 */
package com.github.rjeschke.jnibuild;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.stream.Stream;

/**
 * A temporary copy of example/ that a test builds through {@link Builder#run(String[])}.
 */
final class ExampleProject
{
    /** The project folder. */
    final File dir;
    /** Standard output of the last run. */
    String out;
    /** Error output of the last run. */
    String err;

    ExampleProject(final File dir) throws IOException
    {
        this.dir = dir;
        final Path from = Paths.get("example");
        try (Stream<Path> paths = Files.walk(from))
        {
            // The method reference makes the Stream usable in a for loop, so the checked
            // IOException from copy can escape, which a forEach lambda would not allow.
            for (final Path p : (Iterable<Path>) paths::iterator)
            {
                final Path rel = from.relativize(p);
                // Folders are made only as parents of files, so empty folders are not copied.
                if (!rel.startsWith("target") && !Files.isDirectory(p))
                {
                    Files.createDirectories(dir.toPath().resolve(rel).getParent());
                    Files.copy(p, dir.toPath().resolve(rel));
                }
            }
        }
    }

    File file(final String path)
    {
        return new File(this.dir, path);
    }

    void write(final String path, final String text) throws IOException
    {
        // Creates missing parent folders, so a test can write files such as
        // target/native/obj/stale.o.
        this.file(path).getParentFile().mkdirs();
        Utils.writeToFile(this.file(path), text);
    }

    void append(final String path, final String text) throws IOException
    {
        // APPEND without CREATE needs an existing file. The leading newline puts the text on its
        // own line even if the file lacked a final newline.
        Files.write(this.file(path).toPath(), ("\n" + text + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.APPEND);
    }

    /** Runs the builder here with both outputs captured. */
    int run(final String... args)
    {
        final PrintStream oldOut = System.out;
        final PrintStream oldErr = System.err;
        final ByteArrayOutputStream o = new ByteArrayOutputStream();
        final ByteArrayOutputStream e = new ByteArrayOutputStream();
        // The streams are swapped and put back in finally, and out and err are filled even when
        // run throws.
        System.setOut(new PrintStream(o, true));
        System.setErr(new PrintStream(e, true));
        try
        {
            return new Builder(this.dir.getPath()).run(args);
        }
        finally
        {
            System.setOut(oldOut);
            System.setErr(oldErr);
            this.out = new String(o.toByteArray());
            this.err = new String(e.toByteArray());
        }
    }
}
