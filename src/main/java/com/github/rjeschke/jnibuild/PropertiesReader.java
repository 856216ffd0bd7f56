package com.github.rjeschke.jnibuild;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Simple key-value properties reader.
 *
 */
public final class PropertiesReader
{
    private PropertiesReader()
    {
        // Do nothing
    }

    /**
     * Read a properties file and returns a {@link Map} instance.
     *
     * @param file The properties file.
     * @return A {@link Map} of properties.
     * @throws IOException on errors.
     */
    public static final Map<String, String> readProperties(final File file) throws IOException
    {
        try (FileInputStream input = new FileInputStream(file))
        {
            return readProperties(input);
        }
    }

    /**
     * Read a properties file and add values to a {@link Map} instance.
     *
     * @param file The properties file.
     * @param map The map to append values to.
     *
     * @return The given {@link Map}.
     * @throws IOException on errors.
     */
    public static final Map<String, String> readProperties(final File file, final Map<String, String> map)
            throws IOException
    {
        try (FileInputStream input = new FileInputStream(file))
        {
            return readProperties(input, map);
        }
    }

    /**
     * Read a properties file and returns a {@link Map} instance.
     *
     * @param filename The properties filename.
     * @return A {@link Map} of properties.
     * @throws IOException on errors.
     */
    public static final Map<String, String> readProperties(final String filename) throws IOException
    {
        try (FileInputStream input = new FileInputStream(filename))
        {
            return readProperties(input);
        }
    }

    /**
     * Read a properties file and add values to a {@link Map} instance.
     *
     * @param filename The properties filename.
     * @param map The map to append values to.
     *
     * @return The given {@link Map}.
     * @throws IOException on errors.
     */
    public static final Map<String, String> readProperties(final String filename, final Map<String, String> map)
            throws IOException
    {
        try (FileInputStream input = new FileInputStream(filename))
        {
            return readProperties(input, map);
        }
    }

    /**
     * Read a properties-{@link InputStream} and returns a {@link Map} instance.
     *
     * @param input The input stream.
     * @return A {@link Map} of properties.
     * @throws IOException on errors.
     */
    public static final Map<String, String> readProperties(final InputStream input) throws IOException
    {
        return readProperties(input, new HashMap<String, String>());
    }

    /**
     * Read a properties-{@link InputStream} and add values to a {@link Map} instance.
     *
     * @param input The input stream.
     * @param map The map to append values to.
     *
     * @return The given {@link Map}.
     * @throws IOException on errors.
     */
    public static final Map<String, String> readProperties(final InputStream input, final Map<String, String> map)
            throws IOException
    {
        // getResourceAsStream returns null for a resource that does not exist, which is reported
        // here.
        if (input == null)
        {
            throw new IOException("No input stream given, maybe there is a missing resource.");
        }

        // Decodes UTF-8. The reader closes the given stream, so callers must not reuse it.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8")))
        {
            String line;
            int lno = 0;

            // Format is one "key = value" or "key += value" per line. Lines are trimmed, blank
            // lines and "#" lines are skipped, and any other line without "=" fails with its line
            // number.
            while ((line = reader.readLine()) != null)
            {
                lno++;
                line = line.trim();

                if (line.isEmpty() || line.startsWith("#"))
                {
                    continue;
                }

                if (line.contains("="))
                {
                    int bp;
                    // Stops at the first '+' or '='. Since the line contains '=', bp always stays
                    // inside the line.
                    for (bp = 0; bp < line.length() && line.charAt(bp) != '+' && line.charAt(bp) != '='; bp++)
                    {
                    }
                    final boolean append = line.charAt(bp) == '+';
                    // Keys are lowercased, so lookups ignore case.
                    final String key = Utils.rmWhitespace(line.substring(0, bp).toLowerCase());
                    // For "+=" the value starts two characters past '+'. For "a += b" the value is
                    // "b".
                    final String value = line.substring(append ? bp + 2 : bp + 1).trim();

                    // "+=" on an unknown key simply sets it. On a known key it appends with a
                    // space: "cflags = -O2" then "cflags += -g" gives "-O2 -g".
                    if (append && map.containsKey(key))
                    {
                        map.put(key, map.get(key) + " " + value);
                    }
                    else
                    {
                        // Plain "=" replaces any earlier value, including one from a previously
                        // read file.
                        map.put(key, value);
                    }
                }
                else
                {
                    throw new IOException("Error in configuration: " + line + " in line " + lno);
                }
            }
        }

        return map;
    }
}
