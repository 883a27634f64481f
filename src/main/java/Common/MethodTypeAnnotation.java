package Common;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks what kind of .NET member a wrapper's Java method stands for.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface MethodTypeAnnotation {
	String type();
}
