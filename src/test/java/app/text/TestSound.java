/*
 * Registers itself as a Java Sound mixer provider through a service file that only a new context
 * class loader can see, so mixer lookups on that thread find it. Its single mixer accepts Clip
 * lines only and hands out proxy clips whose start, loop, stop and close calls just flip two
 * flags. Each clip's flags sit in one shared identity map, keyed by the proxy; music() counts the
 * entries that are running and looped.
 */
package app.text;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * A sound device for hosts that have none (CI): a Java Sound mixer whose clips only note whether
 * they run, so MicroEmulator's players open and the game's music can be heard by a test. Install
 * it before Phone.start(); the MIDlet's threads inherit the class loader that offers it.
 */
public final class TestSound extends MixerProvider {
    private static final Mixer.Info INFO = new Mixer.Info("test", "test", "test sound device", "1") {
    };
    /** Every clip opened: {running, looped}. A looped clip is music; a clip played once, an effect. */
    private static final Map<Object, boolean[]> clips = Collections.synchronizedMap(new IdentityHashMap<Object, boolean[]>());

    public static void install() throws Exception {
        // The provider-configuration file that ServiceLoader reads names this class, so a lookup
        // through a loader that sees dir instantiates TestSound.
        File dir = Files.createTempDirectory("sound").toFile();
        File services = new File(dir, "META-INF/services/" + MixerProvider.class.getName());
        services.getParentFile().mkdirs();
        FileWriter w = new FileWriter(services);
        w.write(TestSound.class.getName() + "\n");
        w.close();
        // The parent is the test's own loader, and dir holds no classes, so TestSound still
        // resolves to the one class whose static clips map music() reads.
        Thread.currentThread().setContextClassLoader(
                new URLClassLoader(new URL[] {dir.toURI().toURL()}, TestSound.class.getClassLoader()));
    }

    /** The number of music tracks (looped clips) playing now. */
    public static int music() {
        int n = 0;
        // Iterating a synchronizedMap needs its lock; the clip handlers take the same lock, so no
        // flag changes mid-count.
        synchronized (clips) {
            for (boolean[] c : clips.values()) {
                // A looped clip that was stopped, {false, true}, is not counted; nor is an effect
                // started once, {true, false}.
                if (c[0] && c[1]) {
                    n++;
                }
            }
        }
        return n;
    }

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        return (Mixer) proxy(Mixer.class, new InvocationHandler() {
            public Object invoke(Object self, Method m, Object[] a) {
                String n = m.getName();
                if (n.equals("getMixerInfo")) {
                    return INFO;
                }
                if (n.equals("isLineSupported")) {
                    // Any other line class, such as a data line, is reported unsupported.
                    return ((Line.Info) a[0]).getLineClass() == Clip.class;
                }
                if (n.equals("getSourceLineInfo")) {
                    // Without an argument, one plain Clip info; with one, the asked info comes
                    // back.
                    return new Line.Info[] {a == null ? new Line.Info(Clip.class) : (Line.Info) a[0]};
                }
                if (n.equals("getTargetLineInfo") || n.equals("getSourceLines") || n.equals("getTargetLines")) {
                    // Empty arrays of the declared component type, so the caller's array cast
                    // still holds.
                    return java.lang.reflect.Array.newInstance(m.getReturnType().getComponentType(), 0);
                }
                if (n.equals("getLine")) {
                    // Every getLine call, whatever info it names, yields a new clip.
                    return clip();
                }
                return other(self, m, a);
            }
        });
    }

    private static Object clip() {
        final boolean[] state = new boolean[2];
        Object clip = proxy(Clip.class, new InvocationHandler() {
            public Object invoke(Object self, Method m, Object[] a) {
                String n = m.getName();
                synchronized (clips) {
                    if (n.equals("start") || n.equals("loop")) {
                        state[0] = true;
                        // The |= keeps a clip looped for good: loop, stop, then start leaves
                        // {true, true}, still counted as music.
                        state[1] |= n.equals("loop");
                        return null;
                    }
                    // Close only clears running; the entry stays in the map.
                    if (n.equals("stop") || n.equals("close")) {
                        state[0] = false;
                        return null;
                    }
                    if (n.equals("isRunning") || n.equals("isActive")) {
                        return state[0];
                    }
                }
                return other(self, m, a);
            }
        });
        clips.put(clip, state);
        return clip;
    }

    private static Object proxy(Class<?> type, InvocationHandler h) {
        return Proxy.newProxyInstance(TestSound.class.getClassLoader(), new Class<?>[] {type}, h);
    }

    /** Object's methods, and zero, false or null for the rest. */
    private static Object other(Object self, Method m, Object[] a) {
        String n = m.getName();
        if (n.equals("equals")) {
            // Proxies compare by reference, which matches the identity map's keys.
            return self == a[0];
        }
        if (n.equals("hashCode")) {
            return System.identityHashCode(self);
        }
        if (n.equals("toString")) {
            return "test " + m.getDeclaringClass().getSimpleName();
        }
        // The rest, such as open or frame positions, gets a default; void methods receive null.
        Class<?> r = m.getReturnType();
        if (r == boolean.class) {
            return false;
        }
        if (r == int.class) {
            return 0;
        }
        if (r == long.class) {
            return 0L;
        }
        if (r == float.class) {
            return 0f;
        }
        return null;
    }
}
