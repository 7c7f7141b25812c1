/*
 * Gives Java Sound one mixer whose clips only keep count, so SoundPlayer's media calls reach a
 * device on a machine with no audio line, and the tests can read how many clips run and how often
 * any was started. The mixer and every clip are dynamic proxies: a few method names get fixed
 * answers, and all others fall to defaultValue. The static clip list and start counter are shared
 * between the game's threads and the test thread, and the FakeAudio class lock guards them.
 */
package unnamed;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * A test audio device: this machine has no audio line, so the tests give Java Sound a mixer
 * whose clips only keep count of what they were told. A clip told to stop sends STOP, as a real
 * one does.
 */
public class FakeAudio extends MixerProvider {
    /**
     * Mixer.Info's constructor is protected, hence the empty anonymous subclass.
     */
    private static final Mixer.Info INFO = new Mixer.Info("test", "tests", "counting clips", "1") { };
    static final List<FakeClip> clips = new ArrayList<FakeClip>();
    static int starts;

    /**
     * A static synchronized method locks FakeAudio.class, the same lock the FakeClip constructor
     * takes, so the list cannot grow while it is counted.
     */
    static synchronized int running() {
        int n = 0;
        for (FakeClip c : clips) if (c.running) n++;
        return n;
    }

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] { INFO };
    }

    public Mixer getMixer(Mixer.Info info) {
        // Only Clip lines are reported as supported, and each getLine call makes a fresh FakeClip,
        // which adds itself to clips.
        return (Mixer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Mixer.class },
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getMixerInfo": return INFO;
                        case "isLineSupported": return ((Line.Info) args[0]).getLineClass() == Clip.class;
                        case "getLine": return new FakeClip().clip;
                        // -1 is AudioSystem.NOT_SPECIFIED, so no limit on open lines is reported.
                        case "getMaxLines": return -1;
                        case "getSourceLineInfo": case "getTargetLineInfo": return new Line.Info[0];
                        default: return defaultValue(method);
                    }
                });
    }

    /**
     * A proxy handler that returns null for a primitive return type makes the call throw
     * NullPointerException, so each primitive gets its zero; object returns stay null.
     */
    static Object defaultValue(Method method) {
        Class<?> t = method.getReturnType();
        if (t == boolean.class) return false;
        if (t == int.class) return 0;
        if (t == long.class) return 0L;
        if (t == float.class) return 0f;
        return null;
    }

    static final class FakeClip implements InvocationHandler {
        final Clip clip = (Clip) Proxy.newProxyInstance(FakeAudio.class.getClassLoader(), new Class[] { Clip.class }, this);
        final List<LineListener> listeners = new ArrayList<LineListener>();
        /**
         * Volatile because the game's threads write it and the test thread polls it through
         * running().
         */
        volatile boolean running;

        FakeClip() {
            synchronized (FakeAudio.class) {
                clips.add(this);
            }
        }

        public Object invoke(Object proxy, Method method, Object[] args) {
            switch (method.getName()) {
                case "addLineListener": listeners.add((LineListener) args[0]); return null;
                case "start":
                    synchronized (FakeAudio.class) {
                        // Each start is counted, even on a clip that already runs; the sound test
                        // reads this to prove that no sound restarts.
                        starts++;
                    }
                    running = true;
                    return null;
                case "stop":
                    // STOP goes out only from a running clip, and over a copy of the listener
                    // list, so a listener that changes the list cannot break the loop.
                    if (running) {
                        running = false;
                        for (LineListener l : new ArrayList<LineListener>(listeners)) l.update(new LineEvent(clip, LineEvent.Type.STOP, 0));
                    }
                    return null;
                case "close": running = false; return null;
                case "isRunning": case "isActive": return running;
                // Identity hash and equality keep each proxy distinct wherever Java Sound stores
                // or compares lines.
                case "hashCode": return System.identityHashCode(this);
                case "equals": return proxy == args[0];
                case "getLineInfo": return new Line.Info(Clip.class);
                default: return defaultValue(method);
            }
        }
    }
}
