/*
 * Stand-in for the host platform: settings of the row-set engine. Each setting reads the system property of its
 * key, or its default. MM_LIMIT_GLOBALMAXCELLS is the number of cells the engine keeps in memory before it would
 * spill to disk (the in-memory stand-in never spills).
 */
package kd.bos.algo.config;

public class AlgoConfiguration {

    public static final Setting MM_LIMIT_GLOBALMAXCELLS = new Setting("algo.mm.limit.globalMaxCells", 1000000);

    /** One setting: a system property key and its default. */
    public static final class Setting {

        private final String key;
        private final int defaultValue;

        Setting(String key, int defaultValue) {
            this.key = key;
            this.defaultValue = defaultValue;
        }

        public int getInt() {
            return Integer.getInteger(key, defaultValue);
        }
    }
}
