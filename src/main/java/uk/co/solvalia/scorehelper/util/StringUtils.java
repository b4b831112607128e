package uk.co.solvalia.scorehelper.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * String helpers.
 */
public class StringUtils
{
    /**
     * The stack trace of a throwable, as printStackTrace would print it.
     */
    public static String getStacktraceAsString(Throwable t)
    {
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
