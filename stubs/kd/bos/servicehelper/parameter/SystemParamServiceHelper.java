/* Stand-in for the host platform: system parameters, read from the public parameters (system properties host.param.<key>). */
package kd.bos.servicehelper.parameter;

import kd.bos.param.ParameterReader;

public class SystemParamServiceHelper {

    /** Whether error messages show the stack trace: public parameter showstacktrace, false when not set. */
    public static boolean isShowStackTrace() {
        return Boolean.TRUE.equals(ParameterReader.loadPublicParameterFromCache().get("showstacktrace"));
    }
}
