package com.melrevel;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: starts the app's launcher activity the way a phone would, then acts as the user
 * from the file of actions named by -Dactions=FILE (one a line, see AppDriver.run); without one it prints
 * the first screen and saves target/launch.png. Not a test: its name matches none of Surefire's patterns,
 * so the test command skips it. Run it with  mvn -q test -Dtest=LaunchApp -Dactions=FILE
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

    /** the app's backend: its stand-in (stubs/server) runs while the app does */
    @ClassRule public static BackendRule backend = new BackendRule();

    @Test
    public void launch() throws Exception {
        AppDriver phone = new AppDriver(System.out);
        phone.launch();
        String actions = System.getProperty("actions", "");
        if (actions.isEmpty()) {
            phone.run("print");
            phone.run("shot " + System.getProperty("launch.png", "target/launch.png"));
            return;
        }
        for (String line : Files.readAllLines(Paths.get(actions), StandardCharsets.UTF_8)) phone.run(line);
    }
}
