/* Stand-in for the host platform: org checks. In the stand-in every org holds every org function. */
package kd.bos.org.service;

public class OrgService {

    /** True for any org: every org has every function here. */
    public boolean checkOrgFunction(Long orgId, String orgFunction) {
        // This stub ignores orgFunction and fails only a null org, where the platform checks
        // whether the org holds that function.
        return orgId != null;
    }
}
