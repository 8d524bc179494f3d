/*
 * Command-line entry point that runs AppSession through JUnit. It prints each failure's trace and
 * exits with 0 on success and 1 on failure.
 */
package ru.solranor.apktool.dev;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * Starts the app for a person: MainActivity under Robolectric on the folder given as the first
 * argument (or -Dapp.folder), printing the view tree and saving target/app/main.png.
 */
public class RunApp {
    public static void main(String[] args) {
        // The first argument overrides any -Dapp.folder because it is set before the run reads it.
        if (args.length > 0) System.setProperty("app.folder", args[0]);
        Result result = JUnitCore.runClasses(AppSession.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.out.println(result.wasSuccessful() ? "APP RUN OK" : "APP RUN FAILED");
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
