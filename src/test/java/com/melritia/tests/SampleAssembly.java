/*
 * Supplies the sample .NET library by compiling it with mcs, but only when MelritiaSample.dll does
 * not exist yet. Later calls reuse the existing file.
 */
package com.melritia.tests;

import java.io.File;

/** Compiles src/test/dotnet/Sample.cs with mcs into target/sample, once. */
final class SampleAssembly {

    static File dll() throws Exception {
        File dll = new File("target/sample/MelritiaSample.dll");
        if (!dll.exists()) {
            dll.getParentFile().mkdirs();
            Process mcs = new ProcessBuilder("mcs", "-nologo", "-target:library", "-out:" + dll, "src/test/dotnet/Sample.cs")
                    .inheritIO().start();
            // A nonzero compiler exit code stops the test with an exception.
            if (mcs.waitFor() != 0) {
                throw new IllegalStateException("mcs failed");
            }
        }
        return dll;
    }
}
