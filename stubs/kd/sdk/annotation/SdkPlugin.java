/* Stand-in for the host platform: marks an interface as an SDK plug-in interface, with its name; no behaviour. */
package kd.sdk.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface SdkPlugin {
    String name();
}
