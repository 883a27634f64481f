package Common;

import com.melritia.Melritia;

/**
 * Prepares Melritia for the typed wrappers of jio.System: a wrapper handed to a .NET call travels
 * by the NObject in its melritiaHandle field.
 */
public class Activation {

	public static void initializeMelritia() throws Exception {
		Melritia.setUsePrivateHandleField(true, "melritiaHandle");
	}
}
