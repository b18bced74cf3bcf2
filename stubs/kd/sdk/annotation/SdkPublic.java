/* Stand-in for the host platform: marks a type as part of the public SDK, with the name scripts know it by; no behaviour. */
package kd.sdk.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface SdkPublic {
    String scriptName();
}
