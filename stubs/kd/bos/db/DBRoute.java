/* Stand-in for the host platform: names the database a query runs on; the in-memory store has only one. */
package kd.bos.db;

public class DBRoute {

    private final String routeKey;

    /**
     * The key picks no database in this stub; only toString shows it.
     */
    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    @Override
    public String toString() {
        return "DBRoute(" + routeKey + ")";
    }
}
