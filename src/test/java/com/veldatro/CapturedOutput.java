/*
 * Temporarily replaces System.out with an in-memory stream so that a test can inspect what was
 * printed during one call.
 */
package com.veldatro;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** What the stand-ins print (what Unity and Firebase receive) while a call runs. */
public class CapturedOutput {

    public static String of(Runnable call) {
        PrintStream original = System.out;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        System.setOut(new PrintStream(output, true));
        try {
            call.run();
        } finally {
            // Restored in finally so that a call which throws does not leave later tests writing
            // into this buffer.
            System.setOut(original);
        }
        return output.toString();
    }
}
