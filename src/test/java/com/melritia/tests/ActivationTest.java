package com.melritia.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melritia.Melritia;
import com.melritia.MelritiaException;
import com.melritia.MelritiaFramework;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Runs in a JVM of its own: activate must be the first call of its process. */
class ActivationTest {

    @Test
    void licenceCheckRefusesAndListenersHearTheStates() throws Exception {
        List<String> heard = new ArrayList<>();
        Melritia.addActivationStateListener((state, message) -> heard.add(state + ": " + message));
        File licenceDirectory = Files.createTempDirectory("melritia-lic").toFile();
        Melritia.setLicenseDirectory(licenceDirectory.getPath());
        Melritia.setUseHardwareKey(true);

        MelritiaException refused = assertThrows(MelritiaException.class,
                () -> Melritia.activate("user@example.com", "ANY-KEY", MelritiaFramework.v40));

        assertTrue(refused.getMessage().contains("licence was refused"), refused.getMessage());
        assertEquals(2, heard.size(), heard.toString());
        assertTrue(heard.get(0).startsWith("Started"));
        assertEquals("LicenseInvalid: " + refused.getMessage(), heard.get(1));
        assertEquals(MelritiaFramework.v40, Melritia.getFramework());
        // the hardware-key module was extracted to the licence directory before the check
        assertTrue(new File(licenceDirectory, "melritia_hk.lic").length() > 0);

        // initialized now: every overload refuses a second activation before it reaches the engine
        assertThrows(MelritiaException.class, () -> Melritia.activate("KEY", MelritiaFramework.v45));
        assertThrows(MelritiaException.class, () -> Melritia.activate("a@b.c", "KEY", "proxy", MelritiaFramework.v45));
    }
}
