/* Stand-in for the host platform: the settings for masking sensitive fields in an export; carried, not read. */
package kd.bos.entity.plugin.args;

public class SensitiveArgs {
}
