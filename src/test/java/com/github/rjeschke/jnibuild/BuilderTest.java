/*
 * Runs the builder on a fresh copy of the example project and checks what it leaves behind. Each
 * test changes the copy through ExampleProject's write and append helpers, then calls run with
 * command words. It then asserts on the exit code, on the captured out and err text, and on the
 * files under target. setUp works out the OS identifier and the library file name, so the expected
 * paths match the machine running the tests. The assertions expect real object files and
 * libraries, so the compilers and tools named by the configuration must be present.
 */
package com.github.rjeschke.jnibuild;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Builds of the example project on this machine.
 */
public class BuilderTest
{
    /**
     * JUnit gives each test a new folder and deletes it after the test, so one test's edits never
     * reach another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ExampleProject project;
    /**
     * The string form of the running OS identifier. It is the resource subfolder name and the
     * value expected in place of $$arch$$ in the pom.
     */
    private String osId;
    /**
     * The platform file name for the library "hello", for example libhello.so on Linux.
     */
    private String library;

    @Before
    public void setUp() throws IOException
    {
        this.project = new ExampleProject(this.tmp.newFolder("example"));
        this.osId = Utils.getOsIdentifier().toString();
        this.library = Utils.mapLibraryName("hello");
    }

    private static String read(final File file) throws IOException
    {
        return new String(Utils.asBytes(file), StandardCharsets.UTF_8);
    }

    /**
     * Loads template.txt, found next to the Build class, so expected flags can be built from the
     * defaults rather than copied into the test.
     */
    private static Map<String, String> template() throws IOException
    {
        return PropertiesReader.readProperties(Build.class.getResourceAsStream("template.txt"));
    }

    @Test
    public void buildCompilesLinksAndPreparesArtifact() throws IOException
    {
        final File extra = this.project.file("extra.dat");
        this.project.write("extra.dat", "data");
        this.project.append("build.jni", "linux.copy_libs = " + extra.getAbsolutePath());

        assertEquals(0, this.project.run());

        assertTrue(this.project.file("target/native/obj/hello.o").isFile());
        assertTrue(this.project.file("target/native/obj/util/greeting.o").isFile());
        assertTrue(this.project.file("target/native/" + this.library).isFile());
        // The package com.example.hello becomes folders, and the OS identifier is the last folder.
        final File resources = this.project.file(
                "target/native-artifact/src/main/resources/com/example/hello/" + this.osId);
        assertTrue(new File(resources, this.library).isFile());
        assertEquals("data", read(new File(resources, "extra.dat")));
        // The artifact pom must equal jni_pom.xml with every $$arch$$ replaced by the OS
        // identifier.
        assertEquals(read(this.project.file("jni_pom.xml")).replace("$$arch$$", this.osId),
                read(this.project.file("target/native-artifact/pom.xml")));
        assertTrue(this.project.out.contains("Artifact prepared."));
    }

    @Test
    public void configPrintsSortedConfigurationBeforeBuilding()
    {
        assertEquals(0, this.project.run("config"));

        final String out = this.project.out;
        final int start = out.indexOf("Dumping configuration:");
        // The dump must come before compiling starts.
        assertTrue(start >= 0 && start < out.indexOf("Compiling"));
        final List<String> lines = Arrays.asList(out.substring(start).split("\\R\\R")[0].split("\\R"));
        final List<String> dump = new ArrayList<String>(lines.subList(1, lines.size()));
        final List<String> sorted = new ArrayList<String>(dump);
        // A null comparator sorts by natural String order, so the dump must already be in plain
        // alphabetical order.
        sorted.sort(null);
        assertEquals(sorted, dump);
        assertTrue(dump.contains("project.name = [hello]"));
    }

    @Test
    public void configurationRulesReachTheCompiler() throws IOException
    {
        // check.c compiles only if FROM_JNI, ARCH and TICK are all defined, so a successful run
        // proves that each rule reached the compiler.
        this.project.write("src/main/native/check.c", "#if !defined(FROM_JNI) || !defined(ARCH) || !defined(TICK)\n"
                + "#error resolved flags missing\n#endif\nint check;\n");
        // Covers an upper-case key with +=, a key made from the OS identifier, a plain assignment,
        // a rule for a different OS, and a backtick command.
        this.project.append("build.jni", "LINUX.CFlags += -DFROM_JNI\n" + this.osId + ".cflags = -DARCH\n"
                + "linux.cxxflags = -O1\nwindows.cc = nonsense\nlinux.cppflags = `echo -DTICK`\n"
                + "project.sources += check.c");

        assertEquals(0, this.project.run("config"));

        // The expected cflags are the template's linux.cflags with both defines appended.
        // cmdTokenize turns them into a List whose toString gives the printed "[a, b]" form.
        final String cflags = template().get("linux.cflags") + " -DFROM_JNI -DARCH";
        assertTrue(this.project.out.contains("\ncflags = " + Utils.cmdTokenize(cflags) + "\n"));
        // A plain = replaces the value, so cxxflags holds only -O1.
        assertTrue(this.project.out.contains("\ncxxflags = [-O1]\n"));
        // The backtick command is replaced by its output, -DTICK.
        assertTrue(this.project.out.contains("\ncppflags = [-DTICK]\n"));
        // The Windows rule must not show up on this machine.
        assertFalse(this.project.out.contains("nonsense"));
    }

    @Test
    public void cleanRemovesOnlyEarlierOutput() throws IOException
    {
        this.project.write("target/native/obj/stale.o", "");
        this.project.write("target/native-artifact/stale.txt", "");
        this.project.write("target/keep.txt", "");

        assertEquals(0, this.project.run("clean"));

        assertFalse(this.project.file("target/native/obj/stale.o").exists());
        assertFalse(this.project.file("target/native-artifact/stale.txt").exists());
        assertTrue(this.project.file("target/keep.txt").exists());
        // After clean the library still exists, so clean is followed by a build.
        assertTrue(this.project.file("target/native/" + this.library).isFile());
    }

    @Test
    public void debugPrintsEachCommand()
    {
        assertEquals(0, this.project.run("debug"));

        final String obj = this.project.file("target/native/obj/hello.o").getAbsolutePath();
        final String src = this.project.file("src/main/native/hello.c").getAbsolutePath();
        // In debug mode each command line is printed, with the object path after "-c -o" and then
        // the source path.
        assertTrue(this.project.out.contains("-c -o " + obj + " " + src + "\n"));
    }

    @Test
    public void asmSourceIsAssembledAndLinked() throws IOException
    {
        // GNU assembler syntax. The .note.GNU-stack section keeps the stack non-executable in the
        // linked library.
        this.project.write("src/main/native/data.asm", "\t.globl jnibuild_asm_data\n\t.data\n"
                + "jnibuild_asm_data:\n\t.long 42\n\t.section .note.GNU-stack,\"\",%progbits\n");
        this.project.append("build.jni", "project.sources += data.asm");

        assertEquals(0, this.project.run());

        final byte[] lib = Utils.asBytes(this.project.file("target/native/" + this.library));
        // ISO-8859-1 maps every byte to one char, so the symbol name can be found in the raw
        // binary.
        assertTrue(new String(lib, StandardCharsets.ISO_8859_1).contains("jnibuild_asm_data"));
    }

    @Test
    public void windowsBuildUsesClangAndLldLink() throws Exception
    {
        this.project.write("src/main/native/answer.c", "__declspec(dllexport) int answer(void)\n{\n    return 42;\n}\n");
        this.project.write("build.jni", "project.name = answer\nproject.package = com.example.answer\n"
                + "project.sources = answer.c\nwindows.cc = clang\nwindows.cppflags = --driver-mode=cl /Zl\n"
                + "windows.link = lld-link\nwindows.ldflags = /NOENTRY /NODEFAULTLIB\n");
        // The JDK's process launcher reads os.name once, when it is first used.
        new ProcessBuilder("true").start().waitFor();
        final String osName = System.getProperty("os.name");
        // Pretends to be Windows so getOsIdentifier and mapLibraryName choose the Windows rules.
        // The finally block restores the real name for the later tests.
        System.setProperty("os.name", "Windows 10");
        final String dll;
        final String windowsId;
        try
        {
            assertEquals(0, this.project.run());
            // These are computed while the fake name is still set, to get the .dll name and the
            // Windows identifier.
            dll = Utils.mapLibraryName("answer");
            windowsId = Utils.getOsIdentifier().toString();
        }
        finally
        {
            System.setProperty("os.name", osName);
        }

        // Windows object files end in .obj.
        assertTrue(this.project.file("target/native/obj/answer.obj").isFile());
        // "MZ" is the first two bytes of every Windows executable or DLL.
        assertTrue(read(this.project.file("target/native/" + dll)).startsWith("MZ"));
        assertTrue(read(this.project.file("target/native-artifact/src/main/resources/com/example/answer/"
                + windowsId + "/" + dll)).startsWith("MZ"));
    }

    @Test
    public void missingInputsAbortBeforeWriting() throws IOException
    {
        // The deletions add up, so each later run also lacks every input removed before it.
        Utils.delete(this.project.file("src/main/native"));
        this.assertMissing("Missing 'src/main/native' folder, aborting.");
        Utils.delete(this.project.file("build.jni"));
        this.assertMissing("Missing 'build.jni', aborting.");
        Utils.delete(this.project.file("jni_pom.xml"));
        this.assertMissing("Missing 'jni_pom.xml', aborting.");
    }

    private void assertMissing(final String message)
    {
        assertEquals(1, this.project.run());
        assertTrue(this.project.err.contains(message));
        // Runs that abort must not create target at all.
        assertFalse(this.project.file("target").exists());
    }

    @Test
    public void badConfigurationEndsWithOne() throws IOException
    {
        final String settings = read(this.project.file("build.jni"));
        // Commenting out project.package leaves a required key unset.
        this.project.write("build.jni", settings.replace("project.package", "# project.package"));
        assertEquals(1, this.project.run());

        this.project.write("build.jni", settings + "\nlinux.cflags += `cat /nonexistent/jnibuild-missing`\n");
        assertEquals(1, this.project.run());
        assertTrue(this.project.err.contains("cat: /nonexistent/jnibuild-missing"));
        // A failing backtick command ends the run before any compiling starts, and the command's
        // own error text reaches err.
        assertFalse(this.project.out.contains("Compiling"));
    }

    @Test
    public void failingSourcesAreAllTried() throws IOException
    {
        this.project.write("src/main/native/broken.c", "this is not C\n");
        // broken.c fails to compile and noext has no extension. The two valid sources after them
        // must still be compiled.
        this.project.append("build.jni", "project.sources = broken.c noext hello.c util/greeting.c");

        assertTrue(this.project.run() != 0);

        assertTrue(this.project.out.contains("Compilation failed."));
        assertTrue(this.project.err.contains("Illegal/unknown source file: noext"));
        assertTrue(this.project.out.contains("Compiling util/greeting.c"));
        assertTrue(this.project.file("target/native/obj/util/greeting.o").isFile());
        // The library is not linked when any source failed.
        assertFalse(this.project.file("target/native/" + this.library).exists());
    }
}
