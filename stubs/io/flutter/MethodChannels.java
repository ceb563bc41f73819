package io.flutter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import l3.l_2;
import m3.m_2;

/**
 * Stand-in for the Flutter engine's method channels, which are not rebuilt: the app registers a
 * handler under a channel name, and a caller in Dart's place sends a call to a channel by name and
 * reads the answer. Like Flutter's own channel, a handler's exception is answered as error "error"
 * with its message.
 */
public final class MethodChannels {
    private static final Map<String, m_2> HANDLERS = new ConcurrentHashMap<>();

    public static void register(String channel, m_2 handler) {
        HANDLERS.put(channel, handler);
    }

    public static Answer send(String channel, String method, Object arguments) {
        Answer answer = new Answer();
        try {
            HANDLERS.get(channel).g(new a2.a_2(method, arguments), answer);
        } catch (Exception e) {
            answer.a("error", e.getMessage(), null);
        }
        return answer;
    }

    /** What Dart would get back; answered stays false while the handler keeps the result. */
    public static final class Answer implements l_2 {
        public volatile boolean answered;
        public boolean notImplemented;
        public Object value;
        public String code;
        public String message;

        @Override
        public void d(Object result) {
            this.value = result;
            this.answered = true;
        }

        @Override
        public void a(String code, String message, Object details) {
            this.code = code;
            this.message = message;
            this.answered = true;
        }

        @Override
        public void b() {
            this.notImplemented = true;
            this.answered = true;
        }

        @Override
        public String toString() {
            return !answered ? "(no answer yet)" : notImplemented ? "not implemented" : code != null ? "error " + code + ": " + message : String.valueOf(value);
        }
    }
}
