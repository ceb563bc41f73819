/*
 * No constructor, setMethodCallHandler or invokeMethod, unlike Flutter's class.
 */
package io.flutter.plugin.common;

import java.io.IOException;

/**
 * Stand-in for the two types of Flutter's MethodChannel that the app implements; the channels
 * themselves are io.flutter.MethodChannels.
 */
public final class MethodChannel {
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    public interface MethodCallHandler {
        /**
         * Unlike Flutter's, it declares the IOException that the app's file checks throw; the
         * channel answers it as error "error", as Flutter does with an exception.
         */
        void onMethodCall(MethodCall call, Result result) throws IOException;
    }
}
