/*
 * Precondition checks, input-method hint lookup, parcel field writing, thread and permission
 * checks, and object-identity text. The parcel helpers share one header format: a single int holds
 * the field id in its low 16 bits and the payload length in its high 16 bits, or high bits of
 * 0xffff followed by a separate length int. Calls to beginParcelHeader and finishParcelHeader must
 * be paired on the same parcel, with the payload written between them. The other methods stand
 * alone and keep no state.
 */
package app.support;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.appcompat.widget.WithHint;

public class SupportUtils {

    /**
     * Throws an IllegalArgumentException with no message whenever the assertion is false.
     */
    public static void checkArgument(final boolean assertion) 
    {
        if (!assertion) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Zero passes. The value is returned so the check can wrap an argument inline.
     */
    public static int checkNotNegative(final int value)
    {
        if (value < 0) {
            throw new IllegalArgumentException();
        }
        return value;
    }

    /**
     * A null errorMessage still works, because String.valueOf turns it into the text "null".
     */
    public static <T> T checkNotNull(final T value, Object errorMessage)
    {
        if (value == null) {
            throw new NullPointerException(String.valueOf(
                errorMessage));
        }
        return value;
    }

    /**
     * Only fills outAttrs.hintText when there is a connection and the caller set no hint. The
     * nearest WithHint ancestor wins. The walk stops at the first parent that is not a View,
     * such as the view root. The connection is returned unchanged, so this can sit at the end of
     * onCreateInputConnection.
     */
    public static InputConnection attachHintFromParent
        (InputConnection inputConnection, 
         final EditorInfo outAttrs, 
         final View view)
    {
        // The short-circuit leaves outAttrs untouched when there is no connection, but outAttrs
        // must be non-null whenever a connection is passed.
        if (inputConnection != null && outAttrs.hintText==null) {
            ViewParent viewParent = view.getParent();
            // A null parent also fails instanceof, so a detached view ends the loop at once.
            while (viewParent instanceof View) {
                if (viewParent instanceof WithHint) {
                    outAttrs.hintText = ((WithHint) viewParent)
                        .getHint();
                    break;
                }
                viewParent = viewParent.getParent();
            }
        }
        return inputConnection;
    }

    public static void writeParcelableField
        (Parcel destinationParcel, 
         int valueId, 
         Parcelable value, 
         int flags, 
         boolean writeNull) 
    {
        // A null value with writeNull writes one short header with length 0, for example id 5
        // becomes the int 5. Without writeNull, nothing at all is written.
        if (value == null) {
            if (writeNull) {
                writeParcelHeader(destinationParcel, valueId, 0);
            }
        }
        else {
            // The payload length is not known in advance, so a long header is reserved first and
            // patched afterwards.
            final int headerStartPosition = 
                beginParcelHeader(destinationParcel, valueId);
            value.writeToParcel(destinationParcel, flags);
            finishParcelHeader(destinationParcel, headerStartPosition);
        }
    }

    public static void writeStringField
        (Parcel destinationParcel, 
         int valueId, 
         String value, 
         boolean writeNull) 
    {
        if (value == null) {
            if (writeNull) {
                writeParcelHeader(destinationParcel, valueId, 0);
            }
        }
        else {
            final int headerStartPosition = 
                beginParcelHeader(destinationParcel, valueId);
            destinationParcel.writeString(value);
            finishParcelHeader(destinationParcel, headerStartPosition);
        }
    }

   // Writes a header with a placeholder length and returns where the payload starts
   public static int beginParcelHeader
       (Parcel parcel, 
        int valueId) 
    {
        // The OR sets all 16 upper bits as the long-form marker, so only the low 16 bits of
        // valueId are kept.
        parcel.writeInt(valueId | 0xffff0000);
        parcel.writeInt(0);
        // This is the position after both ints, which is where the payload starts.
        return parcel.dataPosition();
    }

    // Fills in the payload length left open by beginParcelHeader
    public static void finishParcelHeader
        (Parcel parcel, 
         int startPos) 
    {
        final int endPos = parcel.dataPosition();
        // Ints take 4 bytes, so startPos - 4 is the placeholder length int. For example, startPos
        // 108 and endPos 140 write 32 at 104.
        parcel.setDataPosition(startPos - 4);
        parcel.writeInt(endPos - startPos);
        // Restores the end position so that later writes append after the payload instead of
        // overwriting it.
        parcel.setDataPosition(endPos);
    }

    public static void writeParcelHeader
        (Parcel parcel, 
         int id, 
         int length) 
    {
        // 0xffff is the long-form marker, so a length of exactly 0xffff also needs the separate
        // int.
        if (length >= 0xffff) {
            parcel.writeInt((id) | 0xffff0000);
            parcel.writeInt(length);
        }
        else {
            // Short form, for example id 3 and length 8 give 0x00080003. It only round-trips if
            // the id fits in 16 bits.
            parcel.writeInt((id) | (length << 16));
        }
    }

    public static void checkOnHandlerThread
        (Handler handler)
    {
        // A thread without a looper gets null from myLooper, which never matches the handler's
        // looper, so the check throws.
        if (Looper.myLooper() != handler.getLooper()) {
            throw new IllegalStateException
                ("Must be called on the handler thread");
        }
    }

    public static void appendObjectIdentity
        (Object object, 
         StringBuilder stringBuilder) 
    {
        if (object == null) {
            stringBuilder.append("null");
            return;
        }
        // Anonymous classes have an empty simple name, so the text after the last dot is used
        // instead, for example "a.b.Foo$1" becomes "Foo$1". The brace is left open for the caller
        // to close.
        stringBuilder.append(object
            .getClass().getSimpleName().length() > 0 ? object
            .getClass().getSimpleName() : (object.getClass()
            .getName().lastIndexOf('.') > 0 ? object.getClass()
            .getName().substring(object.getClass().getName()
            .lastIndexOf('.') + 1) : object.getClass().getName()))
            .append('{').append(Integer.toHexString(System
            .identityHashCode(object)));
    }

    public static int checkAppOpPermission
        (Context context, 
         String permission)
    {
        int pid = android.os.Process.myPid();
        int uid = android.os.Process.myUid();
        final String packageName = context.getPackageName();
        // The plain permission check comes first. The app-op check below runs only if the
        // permission itself is granted.
        if (context.checkPermission(permission, pid, uid) != PackageManager
            .PERMISSION_GRANTED) 
        {
            return PackageManager.PERMISSION_DENIED;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final String operationName = AppOpsManager
                .permissionToOp(permission);
            // A permission that has no app op is decided by the check above alone.
            if (operationName == null) {
                return PackageManager.PERMISSION_GRANTED;
            }
            String resolvedPackageName = packageName;
            // If the context has no package name, the first package of this uid stands in. A uid
            // with no packages is denied.
            if (resolvedPackageName == null) {
                String[] packageNames = context.getPackageManager()
                    .getPackagesForUid(uid);
                if (packageNames == null || packageNames.length <= 0) {
                    return PackageManager.PERMISSION_DENIED;
                }
                resolvedPackageName = packageNames[0];
            }
            final int mode = context.getSystemService(
                    AppOpsManager.class).noteProxyOpNoThrow(
                    operationName, 
                    resolvedPackageName);
            // -2: permission granted but denied by the app op
            return mode == AppOpsManager.MODE_ALLOWED ? PackageManager
                .PERMISSION_GRANTED : -2;
        }

        // Below API 23 there is no app-op check, so the earlier permission grant decides.
        return PackageManager.PERMISSION_GRANTED;
    }

}
