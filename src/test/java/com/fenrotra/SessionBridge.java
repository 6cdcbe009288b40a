/*
 * Replaces the MediaSessionManager's service with a dynamic proxy, so each session created
 * afterwards gets an in-memory ISession and ISessionController pair. Calls on the controller are
 * handed to the session's ISessionCallback, with this process's pid and uid as the caller. Updates
 * sent through the ISession are kept in a four-slot array that both proxies share and are passed
 * on to every registered controller callback. proxy() gives each interface its own Binder and
 * identity-based Object methods. Any method without a handler gets dflt's zero-like value for its
 * return type.
 */
package com.fenrotra;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.ISessionControllerCallback;
import android.media.session.ISessionManager;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Bundle;
import android.os.Process;
import android.os.ResultReceiver;
import android.view.KeyEvent;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.util.ReflectionHelpers;

/**
 * Host part: the system's media session service. Robolectric wires a MediaSession to a proxy that
 * does nothing, so a MediaController's transport controls never reach the session. This hands
 * controller calls to the session's callback and session updates to the controllers' callbacks.
 */
final class SessionBridge {
    private SessionBridge() {}

    /** Call before any media session is created with this context. */
    static void install(Context context) {
        MediaSessionManager manager = context.getSystemService(MediaSessionManager.class);
        // Only createSession is answered, with its arguments read as package, callback and tag;
        // every other manager call gets dflt's answer.
        ReflectionHelpers.setField(manager, "mService", proxy(ISessionManager.class, (p, m, a) ->
                m.getName().equals("createSession")
                        ? newSession((String) a[0], (ISessionCallback) a[1], (String) a[2])
                        : dflt(m)));
    }

    private static ISession newSession(String pkg, ISessionCallback cb, String tag) {
        // CopyOnWriteArrayList lets a callback register or unregister while a notify loop below is
        // iterating over the listeners.
        List<ISessionControllerCallback> listeners = new CopyOnWriteArrayList<>();
        Object[] state = new Object[4]; // playback state, metadata, extras, flags
        // The getters read the slots that the ISession proxy below writes, so a controller always
        // sees the latest value set.
        ISessionController controller = proxy(ISessionController.class, (p, m, a) -> {
            String n = m.getName();
            // Every caller is this test process, so its own pid and uid are passed on as the
            // caller identity.
            int pid = Process.myPid(), uid = Process.myUid();
            switch (n) {
                // registerCallback carries the callback as its second argument, while
                // unregisterCallback carries it as its first.
                case "registerCallback": listeners.add((ISessionControllerCallback) a[1]); return null;
                case "unregisterCallback": listeners.remove(a[0]); return null;
                case "getPackageName": return pkg;
                case "getTag": return tag;
                case "getPlaybackState": return state[0];
                case "getMetadata": return state[1];
                case "getExtras": return state[2];
                // setFlags stores an Integer, which is widened to long here; before any setFlags
                // the answer is 0.
                case "getFlags": return state[3] == null ? 0L : ((Integer) state[3]).longValue();
                case "getSessionInfo": return new Bundle();
                case "sendCommand":
                    cb.onCommand((String) a[0], pid, uid, (String) a[1], (Bundle) a[2], (ResultReceiver) a[3]);
                    return null;
                case "sendMediaButton":
                    cb.onMediaButtonFromController((String) a[0], pid, uid,
                            new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, (KeyEvent) a[1]));
                    // Reports the button as delivered after passing it on as a media button
                    // Intent.
                    return true;
                default:
                    // play(pkg) -> onPlay(pkg, pid, uid); seekTo(pkg, pos) -> onSeekTo(pkg, pid, uid, pos); ...
                    if (a != null && a.length > 0 && a[0] instanceof String && !n.startsWith("get")) {
                        String target = "on" + Character.toUpperCase(n.charAt(0)) + n.substring(1);
                        for (Method cm : ISessionCallback.class.getMethods()) {
                            // The parameter count picks the callback overload that takes exactly
                            // two more arguments than the controller call; if none matches, dflt
                            // answers.
                            if (cm.getName().equals(target) && cm.getParameterCount() == a.length + 2) {
                                Object[] args = new Object[a.length + 2];
                                args[0] = a[0];
                                args[1] = pid;
                                args[2] = uid;
                                // Copies the arguments after the package name into the slots after
                                // pid and uid; a one-argument call such as play(pkg) copies
                                // nothing.
                                System.arraycopy(a, 1, args, 3, a.length - 1);
                                return cm.invoke(cb, args);
                            }
                        }
                    }
                    return dflt(m);
            }
        });
        return proxy(ISession.class, (p, m, a) -> {
            switch (m.getName()) {
                case "getController": return controller;
                case "setPlaybackState":
                    state[0] = a[0];
                    // The new state is stored before listeners are notified, so a listener that
                    // queries the controller already sees it.
                    for (ISessionControllerCallback l : listeners) l.onPlaybackStateChanged((PlaybackState) a[0]);
                    return null;
                case "setMetadata":
                    state[1] = a[0];
                    for (ISessionControllerCallback l : listeners) l.onMetadataChanged((MediaMetadata) a[0]);
                    return null;
                case "setExtras":
                    state[2] = a[0];
                    for (ISessionControllerCallback l : listeners) l.onExtrasChanged((Bundle) a[0]);
                    return null;
                // Flags are only stored; no controller callback is told about them.
                case "setFlags": state[3] = a[0]; return null;
                case "sendEvent":
                    for (ISessionControllerCallback l : listeners) l.onEvent((String) a[0], (Bundle) a[1]);
                    return null;
                case "destroySession":
                    // Only notifies; the stored state and the listener list stay as they are.
                    for (ISessionControllerCallback l : listeners) l.onSessionDestroyed();
                    return null;
                default: return dflt(m);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        // One Binder per proxy, returned by every asBinder call, so each interface object keeps a
        // stable binder identity.
        Binder binder = new Binder();
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            switch (m.getName()) {
                case "asBinder": return binder;
                // hashCode and equals work by object identity and are answered here without
                // reaching the handler.
                case "hashCode": return System.identityHashCode(p);
                case "equals": return p == a[0];
                case "toString": return type.getSimpleName() + "Bridge";
                default: return handler.invoke(p, m, a);
            }
        });
    }

    private static Object dflt(Method m) {
        Class<?> r = m.getReturnType();
        // Reference and void returns get null, each listed primitive gets its own zero, and int
        // returns get the boxed 0 at the end.
        if (!r.isPrimitive() || r == void.class) return null;
        if (r == boolean.class) return false;
        if (r == long.class) return 0L;
        if (r == float.class) return 0f;
        if (r == double.class) return 0d;
        return 0;
    }
}
