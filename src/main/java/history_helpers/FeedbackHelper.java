package history_helpers;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import media.ImageContentProvider;

/**
 * The photos of a feedback still to be sent and the comment in the form it is sent in.
 */
public class FeedbackHelper {

    /**
     * The selected photos that are not among the ones already handled.
     */
    public List<String> getPhotosToUpload(List<String> handled) {
        List<String> result = new ArrayList<>();
        for (String path : ImageContentProvider.getInstance().getSelectedImages()) {
            if (path != null && !path.isEmpty() && (handled == null || !handled.contains(path))) {
                result.add(path);
            }
        }
        return result;
    }

    public boolean hasPhotosToUpload(List<String> handled) {
        return !getPhotosToUpload(handled).isEmpty();
    }

    /**
     * The comment on one line, without the blanks around it; null gives an empty comment.
     */
    public String formatComment(String comment, Context context) {
        return comment == null ? "" : comment.replaceAll("\\s*\\n\\s*", " ").trim();
    }
}
