package newsdata;

import app.events.VirtualServiceManager;
import data.cache.VtmGroupCache;
import io.reactivex.processors.BehaviorProcessor;
import json.JsonDataObject;

/**
 * The current customization and its stream; it starts from the copy cached for the selected
 * company.
 */
public class NewsHolder {
    private final BehaviorProcessor<JsonDataObject> subject = BehaviorProcessor.create();
    private JsonDataObject current;
    private boolean loaded;

    private static String signature() {
        return VirtualServiceManager.getInstance().getSelectedServiceName();
    }

    public static void persist(JsonDataObject data) {
        String signature = signature();
        if (data != null && signature != null) {
            VtmGroupCache.getInstance().putCustomization(data, signature);
        }
    }

    public BehaviorProcessor<JsonDataObject> getSubject() {
        return subject;
    }

    public synchronized JsonDataObject getCurrent() {
        if (!loaded && signature() != null) {
            loaded = true;
            current = VtmGroupCache.getInstance().getCustomization(signature());
            if (current != null) {
                subject.onNext(current);
            }
        }
        return current;
    }

    public synchronized void setCurrent(JsonDataObject data) {
        loaded = true;
        current = data;
        if (data != null) {
            subject.onNext(data);
        }
    }

    // The next read takes the cached copy of the then selected company.
    public synchronized void clear() {
        current = null;
        loaded = false;
    }
}
