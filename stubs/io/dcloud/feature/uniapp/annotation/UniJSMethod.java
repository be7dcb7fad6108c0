// Stand-in for the uni-app runtime (DCloud's host program, which no registry serves): marks the
// module methods that page JavaScript may call, and whether the runtime calls them on the UI thread.
package io.dcloud.feature.uniapp.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface UniJSMethod {
	boolean uiThread() default true;
}
