/*
 * .NET Framework version to target; v35 rules out STA apartment state.
 */
package com.melritia;

public enum MelritiaFramework {
    v35,v40,v45
}
