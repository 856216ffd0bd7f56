/*
 * Runs the install and deploy commands on a fresh example copy. It opens the resulting jar in a
 * Maven repository layout and checks that the library is stored under the package and OS
 * identifier path. install is checked against the user's ~/.m2 repository and deploy against
 * target/maven-repo in the project. A failing install must stop a later deploy in the same run.
 */
package com.github.rjeschke.jnibuild;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Maven install and deploy of the example's artifact.
 */
public class MavenTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ExampleProject project;
    private String osId;

    @Before
    public void setUp() throws IOException
    {
        this.project = new ExampleProject(this.tmp.newFolder("example"));
        this.osId = Utils.getOsIdentifier().toString();
    }

    /** The example's coordinate as a path in a Maven repository. */
    private File artifactDir(final File repository)
    {
        // The groupId com.example becomes folders, followed by the artifactId hello-native-<osId>
        // and the version 1.0.
        return new File(repository, "com/example/hello-native-" + this.osId + "/1.0");
    }

    private void assertJarHoldsLibrary(final File repository) throws IOException
    {
        final String artifact = "hello-native-" + this.osId + "-1.0.jar";
        // try-with-resources closes the jar even when the assertion fails.
        try (ZipFile jar = new ZipFile(new File(this.artifactDir(repository), artifact)))
        {
            assertNotNull(jar.getEntry("com/example/hello/" + this.osId + "/" + Utils.mapLibraryName("hello")));
        }
    }

    @Test
    public void installPutsTheJarIntoTheLocalRepository() throws IOException
    {
        final File local = new File(System.getProperty("user.home"), ".m2/repository");
        // Removes an earlier install of this coordinate first, so an old jar cannot pass the
        // check.
        Utils.delete(this.artifactDir(local));

        assertEquals(0, this.project.run("install"));

        assertTrue(this.project.out.contains("Maven install finished."));
        this.assertJarHoldsLibrary(local);
    }

    @Test
    public void deployPutsTheJarIntoTheFileRepository() throws IOException
    {
        assertEquals(0, this.project.run("deploy"));

        assertTrue(this.project.out.contains("Maven deploy finished."));
        this.assertJarHoldsLibrary(this.project.file("target/maven-repo"));
    }

    @Test
    public void failedInstallStopsBeforeDeploy() throws IOException
    {
        // A pom with only the placeholder is not a usable Maven project, so install fails.
        this.project.write("jni_pom.xml", "<project>$$arch$$</project>");

        assertTrue(this.project.run("install", "deploy") != 0);

        assertTrue(this.project.out.contains("Maven install failed."));
        assertFalse(this.project.out.contains("Doing maven deploy"));
    }
}
