package uk.co.solvalia.scorehelper.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out view ids for views made in code, a fresh one each call.
 */
public class IDGenerator
{
    /**
     * Ids from aapt have a non-zero top byte, so the ids handed out here stay below 0x01000000 and
     * never clash with them.
     */
    private static final int MAX_ID = 0x00FFFFFF;
    
    private static final AtomicInteger nextId = new AtomicInteger(1);
    
    public static int generateViewId()
    {
        while (true)
        {
            final int result = nextId.get();
            final int next = (result >= MAX_ID) ? 1 : result + 1;
            if (nextId.compareAndSet(result, next))
            {
                return result;
            }
        }
    }
}
