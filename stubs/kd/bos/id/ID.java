/* Stand-in for the host platform: hands out unique long ids, increasing, starting above any hand-made id. */
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {

    private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis() << 12);

    public static long genLongId() {
        return NEXT.incrementAndGet();
    }
}
