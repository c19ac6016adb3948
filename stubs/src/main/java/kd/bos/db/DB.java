package kd.bos.db;

import java.util.concurrent.atomic.AtomicLong;

/** Stand-in for the host's database helper: only id generation; ids are above Integer.MAX_VALUE. */
public class DB {
    private static final AtomicLong SEQ = new AtomicLong(1_900_000_000_000_000L);

    public static long genLongId(String table) {
        return SEQ.incrementAndGet();
    }
}
