/*
 * Checks that a melritia.xml in the working directory is applied when Melritia loads. The test
 * writes the file into a temporary directory and starts a second JVM there, whose main prints the
 * settings through showWelcomeMessage. The child's merged output goes to a file, and the test
 * looks in it for each configured value: references, dependency, proxy, framework, apartment state
 * and exception mode. The child must exit with 0, and its output is the failure message of each
 * assertion.
 */
package com.melritia.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melritia.Melritia;
import com.melritia.MelritiaException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** melritia.xml in the working directory is read when Melritia loads; a process of its own. */
class ConfigurationTest {

    /**
     * Entry point of the child JVM: prints the loaded settings, then asks for a missing type and
     * prints the class of what is thrown.
     */
    public static void main(String[] args) {
        Melritia.showWelcomeMessage();
        try {
            Melritia.getType("No.Such.Type");
        } catch (MelritiaException e) {
            System.out.println("Thrown: " + e.getClass().getName());
        }
    }

    @Test
    void settingsAreReadAndShown(@TempDir Path directory) throws Exception {
        // The directory holding the sample assembly becomes the path of the MelritiaSample
        // dependency in the file.
        String dependency = SampleAssembly.dll().getAbsoluteFile().getParent();
        // Made first so that the tmp named by temporaryPath exists in the child's working
        // directory.
        Files.createDirectory(directory.resolve("tmp"));
        Files.write(directory.resolve("melritia.xml"), ("<melritia>"
                + "<activation><licencekey>KEY</licencekey><email>user@example.com</email>"
                + "<proxy><host>proxy.example</host></proxy></activation>"
                + "<settings><apartmentState>STA</apartmentState><framework>v40</framework>"
                + "<useLegacyExceptions>true</useLegacyExceptions><temporaryPath>tmp</temporaryPath>"
                + "<licenseDirectory>lic</licenseDirectory></settings>"
                + "<references><reference>System.Xml</reference><reference>System.Drawing</reference></references>"
                + "<dependencies><dependency><name>MelritiaSample</name><path>" + dependency + "</path></dependency></dependencies>"
                + "</melritia>").getBytes(StandardCharsets.UTF_8));
        File output = directory.resolve("output.txt").toFile();
        // The child uses the same java binary and class path, runs in the temporary directory so
        // it finds melritia.xml there, and merges stderr into output.txt.
        Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), ConfigurationTest.class.getName())
                .directory(directory.toFile()).redirectErrorStream(true).redirectOutput(output).start();
        int exit = child.waitFor();
        String shown = new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
        assertEquals(0, exit, shown);

        assertTrue(shown.contains("Configuration file 'melritia.xml': detected."), shown);
        // References are printed one per line with a "> " prefix, in the order the file lists
        // them.
        assertTrue(shown.contains("> System.Xml\n> System.Drawing\n"), shown);
        assertTrue(shown.contains("> MelritiaSample [" + dependency + "]"), shown);
        assertTrue(shown.contains("Proxy Host:proxy.example"), shown);
        assertTrue(shown.contains("Version: 1.0.0"), shown);
        // the licence check refused the configured key, after Melritia was initialized with the settings
        assertTrue(shown.contains("The licence was refused"), shown);
        assertTrue(shown.contains("State: Melritia is initialized"), shown);
        assertTrue(shown.contains("Loaded .NET Framework: v40"), shown);
        assertTrue(shown.contains("Use legacy exceptions: true"), shown);
        assertTrue(shown.contains("Loaded apartment state: STA"), shown);
        // A plain MelritiaException, not an NException, matches the useLegacyExceptions setting in
        // the file.
        assertTrue(shown.contains("Thrown: com.melritia.MelritiaException"), shown);
    }
}
