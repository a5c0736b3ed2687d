import java.io.File;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * Runs a test class inside MicroEmulator with no display: the class and the game are loaded
 * through the emulator's MIDlet class loader, as the phone loads a MIDlet suite.
 */
public class EmuRunner extends BlockJUnit4ClassRunner {
    static MIDletClassLoader loader;

    public EmuRunner(Class<?> c) throws Exception {
        // JUnit runs the copy of the test class loaded by the MIDlet loader, so the test sees the
        // same game classes and statics as the emulator.
        super(load(c));
    }

    static synchronized Class<?> load(Class<?> c) throws Exception {
        // One loader serves every test class, and the emulator starts only once per JVM.
        if (loader == null) {
            Headless.main(new String[] {"--quiet"});
            MIDletClassLoaderConfig config = new MIDletClassLoaderConfig();
            config.setDelegationType("relaxed");
            // Both the game's and the tests' compiled classes are visible to the loader.
            config.addAppClassPath("target/classes" + File.pathSeparator + "target/test-classes");
            // The game and its tests are in the default package; every other class comes from
            // the host.
            loader = new MIDletClassLoader(EmuRunner.class.getClassLoader()) {
                public boolean classLoadByParent(String name) {
                    // Any name with a dot, meaning a JDK, JUnit or emulator class, comes from the
                    // host loader.
                    return name.indexOf('.') >= 0;
                }
            };
            loader.configure(config, true);
            // Resources load through the same loader, so the game finds its own files.
            MIDletResourceLoader.classLoader = loader;
        }
        return loader.loadClass(c.getName());
    }
}
