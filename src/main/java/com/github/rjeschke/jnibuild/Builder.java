/*
 * Builds a JNI native library from a project directory and packages it as a Maven artifact. run()
 * checks for jni_pom.xml, build.jni and src/main/native, then merges a bundled template with
 * build.jni into one configuration. It compiles each listed source into target/native/obj, links
 * them into target/native, and copies the library into a Maven resource tree with a filled-in pom.
 * It can then run mvn install or deploy in that tree. compile() records object paths in a shared
 * list that link() reads, and link() stores the library name and path that prepareMaven() copies,
 * so these three must run in that order.
 */
package com.github.rjeschke.jnibuild;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import com.github.rjeschke.jnibuild.Command.Result;

/**
 * Native build runner.
 */
public class Builder
{
    /**
     * May be null; getJniIncludes and getJniLibs then contribute no JDK paths.
     */
    private final File javaSDK;
    private final File cwd;
    /**
     * Taken from the running JVM and exported as JAVA_HOME to every child process started through
     * cmd.
     */
    private final String javaHome;
    private final OsIdentifier os;
    private File pomTemplate = null;
    private File buildJni = null;
    private File nativeSrc;
    private File objOutput;
    private File dllOutput;
    private File mvnOutput;
    private String library;
    private String libraryPath;
    /**
     * Absolute paths of every object file compile() has scheduled; link() passes them all to the
     * linker.
     */
    private final ArrayList<String> objects = new ArrayList<String>();
    /**
     * Null until run() parses the arguments, which is why cmd checks it before reading
     * debugOutput.
     */
    private Arguments arguments;

    /**
     * Constructor.
     *
     * @param currentDir The working directory.
     */
    public Builder(final String currentDir)
    {
        this.javaSDK = Utils.findSDK();
        this.cwd = new File(currentDir);
        // This is the home of the JVM running the builder, not necessarily the SDK found by
        // Utils.findSDK.
        this.javaHome = System.getProperty("java.home");
        this.os = Utils.getOsIdentifier();
    }

    /**
     * Default constructor.
     *
     */
    public Builder()
    {
        this(System.getProperty("user.dir"));
    }

    /**
     * Main command-line entry.
     *
     * @param args The command-line arguments.
     * @return 0 if everything is ok and >0 on errors.
     */
    public int run(final String[] args)
    {
        int err = 0;
        try
        {
            this.arguments = Arguments.parse(args);
            // All inputs and outputs are resolved against the working directory, so the builder
            // must be started from the project root.
            this.pomTemplate = new File(this.cwd, "jni_pom.xml");
            this.buildJni = new File(this.cwd, "build.jni");
            this.nativeSrc = new File(this.cwd, "src/main/native");
            this.objOutput = new File(this.cwd, "target/native/obj");
            this.dllOutput = new File(this.cwd, "target/native");
            this.mvnOutput = new File(this.cwd, "target/native-artifact");

            if (!this.pomTemplate.exists())
            {
                System.err.println("Missing 'jni_pom.xml', aborting.");
                return 1;
            }

            if (!this.buildJni.exists())
            {
                System.err.println("Missing 'build.jni', aborting.");
                return 1;
            }

            if (!this.nativeSrc.exists() || !this.nativeSrc.isDirectory())
            {
                System.err.println("Missing 'src/main/native' folder, aborting.");
                return 1;
            }

            // Clean removes only what earlier builds wrote
            if (this.arguments.cleanProject)
            {
                // objOutput (target/native/obj) lies inside dllOutput, so cleaning also removes
                // earlier object files.
                Utils.delete(this.dllOutput);
                Utils.delete(this.mvnOutput);
            }

            // Create necessary output directories
            this.objOutput.mkdirs();
            // mkdirs creates target/native along the way, so the link output folder exists too.
            this.mvnOutput.mkdirs();

            // Prepare build configuration
            final Map<String, String> config = this.prepareBuildConfig();
            // A null config means a backtick flag command failed and its error was already
            // printed.
            if (config == null)
            {
                return 1;
            }

            if (this.arguments.dumpConfig)
            {
                System.out.println("Dumping configuration:");
                dumpMap(config);
                System.out.println();
            }

            // Compile

            final List<String> sources = Utils.cmdTokenize(config.get("project.sources"));
            // Every source is compiled even after a failure, and err keeps the last non-zero code,
            // e.g. codes 1, 0, 2 leave err at 2.
            for (final String s : sources)
            {
                final int e = this.compile(config, s);
                if (e != 0)
                {
                    err = e;
                }
            }
            if (err != 0)
            {
                System.out.println("Compilation failed.");
                return err;
            }
            else
            {
                System.out.println("Compilation finished.");
            }
            System.out.println();

            // Link
            err = this.link(config);
            if (err != 0)
            {
                System.out.println("Linking failed.");
                return err;
            }
            else
            {
                System.out.println("Linking finished.");
            }
            System.out.println();

            // Prepare maven
            err = this.prepareMaven(config);
            if (err != 0)
            {
                System.out.println("Artifact creation failed.");
                return err;
            }
            System.out.println();

            if (this.arguments.installProject)
            {
                System.out.println("Doing maven install ...");
                // Maven runs inside the generated artifact folder, whose pom.xml prepareMaven just
                // wrote; its output is not muted.
                err = cmd(new ProcessBuilder("mvn", "install"), this.mvnOutput, false).returnValue;
                if (err != 0)
                {
                    System.out.println("Maven install failed.");
                    return err;
                }
                System.out.println("Maven install finished.");
                System.out.println();
            }

            if (this.arguments.deployProject)
            {
                System.out.println("Doing maven deploy ...");
                err = cmd(new ProcessBuilder("mvn", "deploy"), this.mvnOutput, false).returnValue;
                if (err != 0)
                {
                    System.out.println("Maven deploy failed.");
                    return err;
                }
                System.out.println("Maven deploy finished.");
                System.out.println();
            }

            return err;
        }
        catch (Exception e)
        {
            // Any exception, including a missing required key from prepareBuildConfig, ends the
            // run with code 1 after the stack trace.
            e.printStackTrace();
            return 1;
        }
    }

    /**
     * Checked after OS prefixes are stripped, so an entry such as linux.project.name would also
     * count.
     */
    private static final String[] NEEDED_KEYS = new String[]
    {
        "project.package",
        "project.sources",
        "project.name",
    };

    private Map<String, String> prepareBuildConfig() throws IOException
    {
        // Holds template entries overlaid by build.jni entries, still keyed with their OS, arch or
        // project prefixes.
        final Map<String, String> buildArgs = this.initTemplate();
        final HashMap<String, String> preparedArgs = new HashMap<String, String>();

        this.prepareArchMap(buildArgs, preparedArgs);
        // Only keys starting with an OS prefix for this OS, or with project., reach preparedArgs;
        // entries for other platforms are dropped.
        filterMap(buildArgs, preparedArgs, "project.");

        // For example LINUX gives linux., the prefix that is removed from keys further down.
        final String osKey = this.os.os.toString().toLowerCase() + ".";

        // Add standard paths
        Utils.mapAppend(preparedArgs, osKey + "include_paths", this.getJniIncludes());
        Utils.mapAppend(preparedArgs, osKey + "include_paths", this.nativeSrc.getAbsolutePath());
        Utils.mapAppend(preparedArgs, osKey + "lib_paths", this.getJniLibs());

        // Each flag group may hold backtick commands; any failure aborts the configuration with
        // null.
        if (resolveFlags(preparedArgs, osKey + "cflags") != 0)
        {
            return null;
        }

        if (resolveFlags(preparedArgs, osKey + "cppflags") != 0)
        {
            return null;
        }

        if (resolveFlags(preparedArgs, osKey + "cxxflags") != 0)
        {
            return null;
        }

        if (resolveFlags(preparedArgs, osKey + "ldflags") != 0)
        {
            return null;
        }

        if (resolveFlags(preparedArgs, osKey + "asmflags") != 0)
        {
            return null;
        }

        final HashMap<String, String> cfg = new HashMap<String, String>();
        for (Entry<String, String> e : preparedArgs.entrySet())
        {
            // Turns linux.cflags into cflags, the plain key that compile() and link() read.
            if (e.getKey().startsWith(osKey))
            {
                cfg.put(e.getKey().substring(osKey.length()), e.getValue());
            }
            else
            {
                cfg.put(e.getKey(), e.getValue());
            }
        }

        // Sanity check
        for (final String s : NEEDED_KEYS)
        {
            if (!cfg.containsKey(s))
            {
                throw new IOException("Required key '" + s + "' missing.");
            }
        }

        return cfg;
    }

    private int prepareMaven(final Map<String, String> cfg) throws IOException
    {
        System.out.println("Preparing maven artifact ...");

        // For package com.example.foo on linux64 this gives
        // target/native-artifact/src/main/resources/com/example/foo/linux64.
        final File path = new File(
                new File(
                        new File(this.mvnOutput, "src/main/resources"),
                        cfg.get("project.package").replaceAll("\\.", "/")),
                this.os.toString());
        path.mkdirs();

        // library and libraryPath are set by link(), so this only works after a link.
        Utils.copy(new File(this.libraryPath), new File(path, this.library));

        if (cfg.containsKey("copy_libs"))
        {
            final List<String> copyLibs = Utils.cmdTokenize(cfg.get("copy_libs"));
            for (String s : copyLibs)
            {
                // Each extra library keeps its own file name and sits next to the built library.
                Utils.copy(new File(s), new File(path, new File(s).getName()));
            }
        }

        final String pom = new String(Utils.asBytes(this.pomTemplate), "UTF-8");
        // Every $$arch$$ in the pom template becomes the OS string, e.g. linux64, matching the
        // resource folder above.
        Utils.writeToFile(new File(this.mvnOutput, "pom.xml"), pom.replaceAll("\\$\\$arch\\$\\$", this.os.toString()));

        System.out.println("Artifact prepared.");

        return 0;
    }

    private static String valueOrEmpty(final Map<String, String> map, final String key)
    {
        // A missing key yields an empty string, so an absent ldflags or libs simply adds no
        // tokens.
        return map.containsKey(key) ? map.get(key) : "";
    }

    private int link(final Map<String, String> cfg) throws IOException
    {
        // project.name is present because prepareBuildConfig checks NEEDED_KEYS.
        final String libname = Utils.mapLibraryName(cfg.get("project.name"));
        final String outLib = new File(this.dllOutput, libname).getAbsolutePath();

        System.out.println("Linking " + libname + " ...");

        ArrayList<String> cmd = new ArrayList<String>();
        cmd.add(valueOrEmpty(cfg, "link"));

        final boolean windows = this.os.os == OsType.WINDOWS;

        // Order: objects and output (on Windows /DLL /OUT:<output> first), ldflags, library
        // paths, then libraries. Libraries come after the objects so the linker can resolve
        // symbols the objects use.
        if (windows)
        {
            cmd.add("/DLL");
            cmd.add("/OUT:" + outLib);
            cmd.addAll(objects);
        }
        else
        {
            cmd.addAll(objects);
            cmd.add("-shared");
            cmd.add("-o");
            cmd.add(outLib);
        }
        cmd.addAll(Utils.cmdTokenize(valueOrEmpty(cfg, "ldflags")));

        for (String s : Utils.cmdTokenize(valueOrEmpty(cfg, "lib_paths")))
        {
            // For example lib path /opt/x gives /LIBPATH:/opt/x on Windows and -L/opt/x elsewhere.
            cmd.add((windows ? "/LIBPATH:" : "-L") + s);
        }
        for (String s : Utils.cmdTokenize(valueOrEmpty(cfg, "libs")))
        {
            // A library foo becomes foo.lib on Windows and -lfoo elsewhere.
            cmd.add(windows ? s + ".lib" : "-l" + s);
        }

        // Stored before the linker runs; run() stops on a link failure, so prepareMaven never sees
        // a failed library.
        this.library = libname;
        this.libraryPath = outLib;

        return cmd(cmd);
    }

    private int compile(final Map<String, String> cfg, final String src) throws IOException
    {
        // The last dot in the whole relative path is used, so a path like dir.v2/file yields the
        // extension .v2/file and is rejected below.
        final int extensionIndex = src.lastIndexOf('.');

        if (extensionIndex == -1)
        {
            System.err.println("Illegal/unknown source file: " + src);
            return 1;
        }

        System.out.println("Compiling " + src + " ...");

        // Lowercased, so foo.CPP is treated like foo.cpp.
        final String ext = src.substring(extensionIndex).toLowerCase();
        // The object keeps the source's relative path, e.g. sub/a.c becomes sub/a.o or
        // sub\a.obj-style sub/a.obj on Windows.
        final String obj = src.substring(0, extensionIndex) + (this.os.os == OsType.WINDOWS ? ".obj" : ".o");

        ArrayList<String> cmd = new ArrayList<String>();

        if (isC(ext))
        {
            cmd.add(valueOrEmpty(cfg, "cc"));
            // C and C++ both take cppflags first, then their own language flags.
            cmd.addAll(Utils.cmdTokenize(valueOrEmpty(cfg, "cppflags")));
            cmd.addAll(Utils.cmdTokenize(valueOrEmpty(cfg, "cflags")));
        }
        else if (isCpp(ext))
        {
            cmd.add(valueOrEmpty(cfg, "cpp"));
            cmd.addAll(Utils.cmdTokenize(valueOrEmpty(cfg, "cppflags")));
            cmd.addAll(Utils.cmdTokenize(valueOrEmpty(cfg, "cxxflags")));
        }
        else if (isAsm(ext))
        {
            // Assembler sources get only asmflags, but still receive the include paths added
            // below.
            cmd.add(valueOrEmpty(cfg, "asm"));
            cmd.addAll(Utils.cmdTokenize(valueOrEmpty(cfg, "asmflags")));
        }
        else
        {
            System.err.println("Illegal/unknown source file: " + src);
            return 1;
        }

        final boolean windows = this.os.os == OsType.WINDOWS;
        // Includes the JDK include folders and src/main/native added during configuration.
        final ArrayList<String> includes = Utils.cmdTokenize(valueOrEmpty(cfg, "include_paths"));
        for (String s : includes)
        {
            cmd.add((windows ? "/I" : "-I") + s);
        }

        final String objFile = new File(this.objOutput, obj).getAbsolutePath();
        // Creates subfolders under target/native/obj for sources that live in subdirectories.
        new File(objFile).getParentFile().mkdirs();
        if (windows)
        {
            cmd.add("/c");
            cmd.add("/Fo" + objFile);
        }
        else
        {
            cmd.add("-c");
            cmd.add("-o");
            cmd.add(objFile);
        }
        // Sources are resolved against src/main/native, so project.sources lists paths relative to
        // it.
        cmd.add(new File(this.nativeSrc, src).getAbsolutePath());

        // Added before the compiler runs, so link() sees exactly the objects compiled here.
        this.objects.add(objFile);

        return cmd(cmd);
    }

    /**
     * Check if this is a C extension.
     *
     * @param ext The extension.
     * @return <code>true</code> if C, else <code>false</code>.
     */
    public static final boolean isC(final String ext)
    {
        return ext.equals(".c");
    }

    /**
     * Check if this is a C++ extension.
     *
     * @param ext The extension.
     * @return <code>true</code> if C++, else <code>false</code>.
     */
    public static final boolean isCpp(final String ext)
    {
        return ext.equals(".cpp") || ext.equals(".cc");
    }

    /**
     * Check if this is an assembler extension.
     *
     * @param ext The extension.
     * @return <code>true</code> if Assembler, else <code>false</code>.
     */
    public static final boolean isAsm(final String ext)
    {
        return ext.equals(".asm");
    }

    /**
     * Copies entries whose key starts with the prefix into outMap, leaving inMap unchanged, and
     * returns outMap.
     */
    private static Map<String, String> filterMap(final Map<String, String> inMap, final Map<String, String> outMap,
            final String prefix)
    {
        for (Entry<String, String> e : inMap.entrySet())
        {
            if (e.getKey().startsWith(prefix))
            {
                outMap.put(e.getKey(), e.getValue());
            }
        }
        return outMap;
    }

    /**
     * For LINUX with arch 64, linux.cflags is copied as is, while linux64.cflags is handed to
     * Utils.mapAppend under linux.cflags. The plain OS entries are copied in the first loop,
     * before any arch entry is merged in the second.
     */
    private Map<String, String> prepareArchMap(final Map<String, String> inMap, final Map<String, String> outMap)
    {
        final String osKey = this.os.os.toString().toLowerCase() + ".";
        final String archKey = this.os.os.toString().toLowerCase() + this.os.arch + ".";

        for (Entry<String, String> e : inMap.entrySet())
        {
            if (e.getKey().startsWith(osKey) && !e.getKey().startsWith(archKey))
            {
                outMap.put(e.getKey(), e.getValue());
            }
        }

        for (Entry<String, String> e : inMap.entrySet())
        {
            if (e.getKey().startsWith(archKey))
            {
                final String targetKey = osKey + e.getKey().substring(archKey.length());
                Utils.mapAppend(outMap, targetKey, e.getValue());
            }
        }

        return outMap;
    }

    /**
     * Returns the JDK include folder plus each of its direct subfolders, or nothing when no SDK
     * was found.
     */
    private List<String> getJniIncludes()
    {
        final ArrayList<String> paths = new ArrayList<String>();

        if (this.javaSDK != null)
        {
            final File includes = new File(this.javaSDK, "include");
            final File[] files = includes.listFiles();

            paths.add(includes.getAbsolutePath());

            for (File f : files)
            {
                if (f.isDirectory())
                {
                    paths.add(f.getAbsolutePath());
                }
            }
        }

        return paths;
    }

    /**
     * Tokens starting with a backtick are replaced by the standard output of that command; other
     * tokens stay as they are. A missing key counts as success and the map is left unchanged.
     */
    private int resolveFlags(final Map<String, String> map, final String key) throws IOException
    {
        if (!map.containsKey(key))
        {
            return 0;
        }

        final ArrayList<String> args = Utils.cmdTokenize(map.get(key));
        final ArrayList<String> resolved = new ArrayList<String>();

        for (String s : args)
        {
            if (s.startsWith("`"))
            {
                final String ret = this.configCmd(s);
                if(ret == null)
                {
                    return 1;
                }
                resolved.add(ret);
            }
            else
            {
                resolved.add(s);
            }
        }

        // The resolved tokens are joined back into one string, so later tokenizing also splits the
        // command output.
        map.put(key, Utils.list2str(resolved));

        return 0;
    }

    private List<String> getJniLibs()
    {
        final ArrayList<String> paths = new ArrayList<String>();

        if (this.javaSDK != null)
        {
            final File libs = new File(this.javaSDK, "lib");
            paths.add(libs.getAbsolutePath());
        }

        return paths;
    }

    /**
     * Dump this map to the standard output.
     *
     * @param map The map.
     * @throws IOException on errors.
     */
    public static void dumpMap(final Map<String, String> map) throws IOException
    {
        // Each value is shown as its token list, e.g. key = [a, b], so quoting problems become
        // visible.
        final ArrayList<String> sorted = new ArrayList<String>();

        for (Entry<String, String> e : map.entrySet())
        {
            sorted.add(e.getKey() + " = " + Utils.cmdTokenize(e.getValue()));
        }

        // Sorting whole lines orders the output by key.
        Collections.sort(sorted);

        for (String s : sorted)
        {
            System.out.println(s);
        }
    }

    private Map<String, String> initTemplate() throws IOException
    {
        final HashMap<String, String> map = new HashMap<String, String>();
        // The bundled template is read first, so build.jni replaces its values, or extends them
        // with a space where a line uses +=.
        PropertiesReader.readProperties(Build.class.getResourceAsStream("/com/github/rjeschke/jnibuild/template.txt"), map);
        PropertiesReader.readProperties(this.buildJni, map);
        return map;
    }

    /**
     * Execute command <code>command</code>.
     *
     * @param command The full command line.
     * @return The return value.
     * @throws IOException on errors.
     */
    public int cmd(final String... command) throws IOException
    {
        return this.cmd(new ProcessBuilder(command), false).returnValue;
    }

    /**
     * Execute command <code>command</code>.
     *
     * @param command The full command line.
     * @return The return value.
     * @throws IOException on errors.
     */
    public int cmd(final List<String> command) throws IOException
    {
        return this.cmd(new ProcessBuilder(command), false).returnValue;
    }

    private Result cmd(final ProcessBuilder pb, final boolean quiet) throws IOException
    {
        return this.cmd(pb, this.cwd, quiet);
    }

    /**
     * Every command runs in the given directory with JAVA_HOME set; the debug argument echoes the
     * full command line first.
     */
    private Result cmd(final ProcessBuilder pb, final File cwd, final boolean quiet) throws IOException
    {
        pb.directory(cwd);

        pb.environment().put("JAVA_HOME", this.javaHome);

        if (this.arguments != null && this.arguments.debugOutput)
        {
            System.out.println(Utils.list2str(pb.command()));
        }

        return Command.execute(pb, quiet);
    }

    private String configCmd(final String cmd) throws IOException
    {
        // Drops the first and last characters, the enclosing backticks, and runs the rest as a
        // command.
        final ProcessBuilder pb = new ProcessBuilder(Utils.cmdTokenize(cmd.substring(1, cmd.length() - 1)));
        // Runs quietly so the command's output is captured for the flags instead of being printed.
        final Result result = this.cmd(pb, true);

        if (result.returnValue != 0)
        {
            System.err.println("Error excuting command: " + cmd);
            System.err.println(result.errOut);
            return null;
        }

        return result.stdOut;
    }
}
