/*
 * Persists order history objects with Java serialization and order photos as PNG files, in two
 * subfolders of the application cache directory. Each order or photo is one file named by its key.
 * Every method first makes sure the matching folder exists and the key is non-empty, and otherwise
 * gives up with null, false or no action. Reads deserialize a file back into an AssignedCrew or an
 * OrdersHistoryItem, and the latter is mapped field by field into an OrderForStateResponse. I/O
 * failures are logged through DebugLogger and swallowed rather than thrown.
 */
package app.history2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.Feedback;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.HistoryItemDetails;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.PaymentOptions2;

import app.order4.CrewInfo;
import app.order4.TripSummary;

import app.crew5.AssignedCrew;

import app.rx.schedulers.DebugLogger;

class OrdersHistoryFileStore {
    /**
     * Both folders are resolved once, when the class loads, so the application instance must exist
     * before this class is first used.
     */
    private static final File ordersDir = new File(TaxophoneApplication.instance().getCacheDir(), "orders_history");
    private static final File photosDir = new File(TaxophoneApplication.instance().getCacheDir(), "orders_history_photos");

    /**
     * Has a side effect: it may create the orders folder.
     */
    private boolean isValidKey(String key) {
        return ensureOrdersDir() && !TextUtils.isEmpty(key);
    }

    boolean deleteOrder(String key) {
        if (!isValidKey(key)) return false;

        File remove = new File(ordersDir, key);
        // A missing file counts as deleted, so deleting the same key twice returns true both
        // times.
        if (!remove.exists()) return true;

        try {
            return remove.delete();
        } catch (SecurityException securityException) {
            return false;
        }
    }

    /**
     * Together with isExpired this removes every file stamped earlier than the current
     * millisecond, so only files stamped at or after the current time survive; individual delete
     * results are ignored.
     */
    void deleteExpiredOrders() {
        if (!ensureOrdersDir()) return;

        File[] files = ordersDir.listFiles();
        // listFiles returns null when the path is not a readable directory; both null and an empty
        // folder end the sweep.
        if (files == null || files.length == 0) return;

        for (File file : files) {
            long modificationTime = file.lastModified();
            if (isExpired(modificationTime)) {
                file.delete();
            }
        }
    }

    AssignedCrew readHistoryOrder(String key) {
        if (!isValidKey(key)) return null;

        AssignedCrew value = null;
        FileInputStream inputStream = null;
        ObjectInputStream objectInStream = null;

        // The key is used directly as the file name inside the orders folder.
        File file = new File(ordersDir, key);

        try {
            if (file.exists()) {
                inputStream = new FileInputStream(file);
                objectInStream = new ObjectInputStream(inputStream);

                // The file must hold an AssignedCrew written by saveObject; I/O and missing-class
                // errors are logged and leave the result null.
                value = (AssignedCrew) objectInStream.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            DebugLogger.getInstance().logException(e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    DebugLogger.getInstance().logException(e);
                }
            }
            if (objectInStream != null) {
                try {
                    objectInStream.close();
                } catch (IOException e) {
                    DebugLogger.getInstance().logException(e);
                }
            }
        }
        return value;
    }

    void saveObject(Object object, String key) {
        if (!isValidKey(key)) return;

        FileOutputStream outputStream = null;
        ObjectOutputStream objectOutStream = null;
        try {
            File file = new File(ordersDir, key);

            // An existing file that is not expired is only re-stamped with the current time and
            // keeps its content, while an expired one is deleted and rewritten. Example: a file
            // modified at 1000 ms and saved again at 1500 ms gives 1000 < 1500, so it is expired
            // and replaced.
            if (file.exists()) {
                if (!isExpired(file.lastModified())) {
                    file.setLastModified(System.currentTimeMillis());
                    return;
                } else {
                    file.delete();
                }
            }

            outputStream = new FileOutputStream(file);
            objectOutStream = new ObjectOutputStream(outputStream);
            // writeObject needs the whole object graph to be Serializable;
            // NotSerializableException is an IOException, so it lands in the catch below and is
            // only logged.
            objectOutStream.writeObject(object);

        } catch (IOException e) {
            DebugLogger.getInstance().logException(e);
        } finally {
            // The object stream is closed first so its buffered bytes are flushed into the file
            // stream before that stream is closed.
            if (objectOutStream != null) {
                try {
                    objectOutStream.close();
                } catch (IOException e) {
                    DebugLogger.getInstance().logException(e);
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    DebugLogger.getInstance().logException(e);
                }
            }
        }
    }

    OrderForStateResponse readOrderResponse(String key) {
        if (!isValidKey(key)) return null;

        OrdersHistoryItem value = null;
        FileInputStream inputStream = null;
        ObjectInputStream objectInStream = null;

        File file = new File(ordersDir, key);

        try {
            if (file.exists()) {
                inputStream = new FileInputStream(file);
                objectInStream = new ObjectInputStream(inputStream);

                // Any read error leaves value null, which still yields an empty response below.
                value = (OrdersHistoryItem) objectInStream.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            DebugLogger.getInstance().logException(e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    DebugLogger.getInstance().logException(e);
                }
            }
            if (objectInStream != null) {
                try {
                    objectInStream.close();
                } catch (IOException e) {
                    DebugLogger.getInstance().logException(e);
                }
            }
        }
        // Past the key check this never returns null: a missing or unreadable file gives a new,
        // empty OrderForStateResponse.
        return toOrderResponse(value);
    }

    /**
     * Each target setter is paired with the source getter written here, not by matching names; for
     * example, the driver phone is filled from the details comment and the client id from the
     * rating.
     */
    private OrderForStateResponse toOrderResponse(OrdersHistoryItem item) {
        OrderForStateResponse res = new OrderForStateResponse();

        // Without an item or its details the result stays an empty response, so callers cannot
        // tell a missing file from an empty record.
        if (item == null) return res;
        HistoryItemDetails details = item.getHistoryItemDetails();
        if (details == null) return res;

        res.setOrderId(item.getOrderId());

        // Empty address, requirement and track lists are skipped, leaving those response fields
        // unset.
        if (item.getAddresses() != null && !item.getAddresses().isEmpty()) {
            res.setAddresses(item.getAddresses());
        }

        res.setCrewGroup(details.getCrewTypeId());
        CrewInfo crewInfo = new CrewInfo();
        crewInfo.setCrewId(details.getCrewId());
        crewInfo.setDriverId(details.getParkId());
        crewInfo.setDriverPhone(details.getComment());
        AssignedCrew crew = item.getAssignedCrew();
        // Vehicle type and tariff name are added only when the item has an assigned crew; the
        // other crew info fields are filled regardless.
        if (crew != null) {
            crewInfo.setDriverInfo(crew.getVehicleType());
            crewInfo.setPartnerInfo(crew.getTariffName());
        }
        res.setCrewInfo(crewInfo);

        res.setState(item.getState());

        res.setAbortReason(details.getClientPhone());

        if (details.getFeedback() != null) {
            res.setFeedback(new Feedback(details.getFeedback().getRating(),
                    details.getFeedback().getText(),
                    details.getFeedback().getAttributes(),
                    details.getFeedback().getPhotos()));
        }

        if (details.getRequirements() != null && !details.getRequirements().isEmpty()) {
            res.setAttributeValues(details.getRequirements());
        }

        TripSummary bill = new TripSummary();
        PaymentOptions2 options = details.getPaymentOptions();
        // The bill is attached only when payment options exist; otherwise no bill is set on the
        // response.
        if (options != null) {
            bill.setSum(options.getFare());
            bill.setCashSum(options.getCashSum());
            bill.setCashlessSum(options.getCashlessSum());
            bill.setBonusSum(options.getBonusSum());
            bill.setBankCardSum(options.getCardSum());
            bill.setTripTime(options.getDurationSeconds());
            bill.setTripDistance(options.getDistance());
            res.setBill(bill);
        }

        // Empty client and employee names are skipped, leaving those fields unset.
        if (!TextUtils.isEmpty(details.getClientName()))
            res.setClientName(details.getClientName());

        if (!TextUtils.isEmpty(details.getEmployeeName()))
            res.setClientType(details.getEmployeeName());

        if (item.getOrderTrack() != null && !item.getOrderTrack().isEmpty()) {
            res.setRoutePoints(item.getOrderTrack());
        }

        res.setClientId(details.getRating());

        return res;
    }

    // cached orders have no life span, so any file modified before now counts as expired
    private boolean isExpired(long modificationTime) {
        // A timestamp equal to or later than the current time counts as fresh; any earlier one is
        // expired.
        return modificationTime + 0L < System.currentTimeMillis();
    }

    /**
     * mkdir creates only the last folder, so this relies on the cache directory already existing;
     * false from a failed or refused creation makes callers do nothing.
     */
    private boolean ensureOrdersDir() {
        if (!ordersDir.exists()) {
            try {
                return ordersDir.mkdir();
            } catch (SecurityException securityException) {
                DebugLogger.getInstance().logException(securityException);
                return false;
            }
        } else return true;
    }

    /**
     * The absolute path is returned only after the file fully decodes as a bitmap, so a missing,
     * empty or undecodable file yields null; the decoded bitmap itself is discarded.
     */
    public String getPhotoPath(String key) {
        if (!canUsePhotoKey(key)) return null;

        FileInputStream stream = null;

        try {
            File file = new File(photosDir, key);

            // A missing file throws FileNotFoundException, which the broad catch below logs before
            // null is returned.
            FileInputStream fis = new FileInputStream(file);
            stream = fis;
            Bitmap bitmap = BitmapFactory.decodeStream(fis);
            if (bitmap != null && bitmap.getByteCount() > 0) {
                return file.getAbsoluteFile().toString();
            } else {
                return null;
            }
        } catch (Exception e) {
            DebugLogger.getInstance().logException(e);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    DebugLogger.getInstance().logException(e);
                }
            }
        }
        return null;
    }

    /**
     * Deletes every entry in the photo folder and ignores individual delete failures.
     */
    public void deleteAllPhotos() {
        if (!ensurePhotosDir()) return;

        File[] files = photosDir.listFiles();
        if (files == null || files.length == 0) return;

        for (File file : files) {
            file.delete();
        }
    }

    private boolean ensurePhotosDir() {
        if (!photosDir.exists()) {
            try {
                return photosDir.mkdir();
            } catch (SecurityException securityException) {
                DebugLogger.getInstance().logException(securityException);
                return false;
            }
        } else return true;
    }

    public String savePhoto(Bitmap bitmap, String key) {
        if (!canUsePhotoKey(key)) return null;

        FileOutputStream outputStream = null;
        String photoPath;

        try {
            File file = new File(photosDir, key);

            // An existing photo under the same key is never overwritten; its path is returned as
            // is, even if the new bitmap differs.
            if (!file.exists()) {
                outputStream = new FileOutputStream(file);
                // PNG is lossless, so the quality argument of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            }

            photoPath = file.getAbsoluteFile().toString();
        } catch (Exception e) {
            DebugLogger.getInstance().logException(e);
            return null;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    DebugLogger.getInstance().logException(e);
                }
            }
        }

        return photoPath;
    }

    /**
     * Mirrors isValidKey for the photo folder, and may create that folder.
     */
    private boolean canUsePhotoKey(String key) {
        return ensurePhotosDir() && !TextUtils.isEmpty(key);
    }
}
