package ru.alneria.sdk.http;

import ru.alneria.sdk.Context;
import ru.alneria.sdk.Future;

public final class HttpGlobal {
    /**
     * Native download through the SDK's http client, with its options and cache.
     */
    public static final native Future<byte[]> downloadData(Context context, String url);
}
