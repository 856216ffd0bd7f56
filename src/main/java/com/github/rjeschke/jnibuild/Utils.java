package com.github.rjeschke.jnibuild;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Static helpers.
 *
 */
public final class Utils
{
    private Utils()
    {
        // Do nothing
    }

    /**
     * Find the JDK folder that holds <code>include/jni.h</code>.
     *
     * @return The JDK folder or <code>null</code> if none was found.
     */
    public static File findSDK()
    {
        final File home = new File(System.getProperty("java.home")).getAbsoluteFile();
        if (new File(home, "include/jni.h").isFile())
        {
            return home;
        }

        // java.home may be the JRE inside a JDK, then the parent is the JDK.
        final File parent = home.getParentFile();
        return parent != null && new File(parent, "include/jni.h").isFile() ? parent : null;
    }

    /**
     * Identify the running OS from <code>os.name</code> and the JVM's data model.
     *
     * @return The {@link OsIdentifier}.
     */
    public static OsIdentifier getOsIdentifier()
    {
        final String name = System.getProperty("os.name", "").toLowerCase();
        final OsType type;

        if (name.startsWith("windows"))
        {
            type = OsType.WINDOWS;
        }
        else if (name.contains("mac") || name.contains("darwin"))
        {
            type = OsType.MAC;
        }
        else if (name.contains("linux") || name.contains("bsd") || name.contains("sunos") || name.contains("aix")
                || name.contains("hp-ux") || name.contains("nix"))
        {
            type = OsType.LINUX;
        }
        else
        {
            type = OsType.UNKNOWN;
        }

        final String model = System.getProperty("sun.arch.data.model");
        final boolean is64 = model != null ? model.equals("64") : System.getProperty("os.arch", "").contains("64");

        return new OsIdentifier(type, is64 ? 64 : 32);
    }

    /**
     * Split a command line at whitespace. A run in double quotes, single quotes or backticks stays
     * in one token, quote characters included.
     *
     * @param str The command line.
     * @return The tokens.
     */
    public static ArrayList<String> cmdTokenize(final String str)
    {
        final ArrayList<String> tokens = new ArrayList<String>();
        final StringBuilder sb = new StringBuilder();
        char quote = 0;

        for (int i = 0; i < str.length(); i++)
        {
            final char c = str.charAt(i);
            if (quote == 0 && Character.isWhitespace(c))
            {
                if (sb.length() > 0)
                {
                    tokens.add(sb.toString());
                    sb.setLength(0);
                }
                continue;
            }
            if (quote == 0 && (c == '"' || c == '\'' || c == '`'))
            {
                quote = c;
            }
            else if (c == quote)
            {
                quote = 0;
            }
            sb.append(c);
        }

        if (sb.length() > 0)
        {
            tokens.add(sb.toString());
        }

        return tokens;
    }

    /**
     * Join tokens by single spaces.
     *
     * @param list The tokens.
     * @return The joined string.
     */
    public static String list2str(final List<String> list)
    {
        return String.join(" ", list);
    }

    /**
     * Set <code>key</code> to <code>value</code>, or append it with a space if already set.
     *
     * @param map The map.
     * @param key The key.
     * @param value The value.
     */
    public static void mapAppend(final Map<String, String> map, final String key, final String value)
    {
        map.put(key, map.containsKey(key) ? map.get(key) + " " + value : value);
    }

    /**
     * Append all <code>values</code> to <code>key</code>, an empty list changes nothing.
     *
     * @param map The map.
     * @param key The key.
     * @param values The values.
     */
    public static void mapAppend(final Map<String, String> map, final String key, final List<String> values)
    {
        if (!values.isEmpty())
        {
            mapAppend(map, key, list2str(values));
        }
    }

    /**
     * Get the library file name for the identified OS, <code>libhello.so</code> on Linux.
     *
     * @param name The library name.
     * @return The file name.
     */
    public static String mapLibraryName(final String name)
    {
        switch (getOsIdentifier().os)
        {
        case WINDOWS:
            return name + ".dll";
        case MAC:
            return "lib" + name + ".dylib";
        default:
            return "lib" + name + ".so";
        }
    }

    /**
     * Remove all whitespace.
     *
     * @param str The string.
     * @return The string without whitespace.
     */
    public static String rmWhitespace(final String str)
    {
        return str.replaceAll("\\s+", "");
    }

    /**
     * Copy a file, replacing the target.
     *
     * @param from Source file.
     * @param to Target file.
     * @throws IOException on errors.
     */
    public static void copy(final File from, final File to) throws IOException
    {
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Read a file.
     *
     * @param file The file.
     * @return Its bytes.
     * @throws IOException on errors.
     */
    public static byte[] asBytes(final File file) throws IOException
    {
        return Files.readAllBytes(file.toPath());
    }

    /**
     * Delete a file or a folder with all it holds.
     *
     * @param file The file or folder.
     * @throws IOException on errors.
     */
    public static void delete(final File file) throws IOException
    {
        final File[] children = file.listFiles();
        if (children != null)
        {
            for (final File f : children)
            {
                delete(f);
            }
        }
        Files.deleteIfExists(file.toPath());
    }

    /**
     * Write a string as UTF-8.
     *
     * @param file The file.
     * @param text The text.
     * @throws IOException on errors.
     */
    public static void writeToFile(final File file, final String text) throws IOException
    {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
