package m3;

import java.io.IOException;

/**
 * Stand-in for Flutter's MethodChannel.MethodCallHandler, under its minified name.
 */
public interface m_2 {
    void g(a2.a_2 call, l3.l_2 result) throws IOException;
}
