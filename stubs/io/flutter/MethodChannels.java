/*
 * Unlike Flutter, a channel with no handler answers error "error" through a caught
 * NullPointerException rather than MissingPluginException, and a second reply overwrites the first
 * instead of throwing.
 */
package io.flutter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

/**
 * Stand-in for the Flutter engine's method channels, which are not rebuilt: the app registers a
 * handler under a channel name, and a caller in Dart's place sends a call to a channel by name and
 * reads the answer. Like Flutter's own channel, a handler's exception is answered as error "error"
 * with its message.
 */
public final class MethodChannels {
    private static final Map<String, MethodCallHandler> HANDLERS = new ConcurrentHashMap<>();

    public static void register(String channel, MethodCallHandler handler) {
        HANDLERS.put(channel, handler);
    }

    public static Answer send(String channel, String method, Object arguments) {
        Answer answer = new Answer();
        try {
            HANDLERS.get(channel).onMethodCall(new MethodCall(method, arguments), answer);
        } catch (Exception e) {
            answer.error("error", e.getMessage(), null);
        }
        return answer;
    }

    /** What Dart would get back; answered stays false while the handler keeps the result. */
    public static final class Answer implements Result {
        public volatile boolean answered;
        public boolean notImplemented;
        public Object value;
        public String code;
        public String message;

        @Override
        public void success(Object result) {
            this.value = result;
            this.answered = true;
        }

        @Override
        public void error(String code, String message, Object details) {
            this.code = code;
            this.message = message;
            this.answered = true;
        }

        @Override
        public void notImplemented() {
            this.notImplemented = true;
            this.answered = true;
        }

        @Override
        public String toString() {
            return !answered ? "(no answer yet)" : notImplemented ? "not implemented" : code != null ? "error " + code + ": " + message : String.valueOf(value);
        }
    }
}
