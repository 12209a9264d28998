/*
 * Runtime-retained annotation carrying an array of names, readable through reflection.
 */
package json.dsl;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface AlternativeNames {
   String[] names();
}
