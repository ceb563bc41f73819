/*
 * Holds a fixed set of three support key strings as a shared constant.
 */
package app.platform;

import java.util.Set;

import kotlin.collections.SetsKt;

public abstract class SupportKeys {
    public static final Set SUPPORT_KEYS = SetsKt.setOf(new String[]{"nova_support_small", "nova_support_medium", "nova_support_large"});
}
