package in.ixradex.discover_branding;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import in.ixradex.discover_branding.MyDatabase.MyDatabase;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

/** The app's stored state as the app itself writes it, and waiting for its background work. */
final class AppState {
    /** A device id the stub server knows (stubs/server/data/devices.json). */
    static final String DEVICE_ID = "ds-test-device-0001";
    static final String USER = "{\"id\":12,\"name\":\"Asha Rao\",\"mobile\":\"9876543210\",\"email\":\"asha@example.com\",\"city\":\"Pune\",\"state\":\"Maharashtra\",\"country\":\"India\"}";
    static final String GEO = "{\"request\":\"127.0.0.1\",\"city\":\"Pune\",\"countryName\":\"India\",\"timezone\":\"Asia/Kolkata\"}";

    /** A fresh process on this device: mCons and the DS database helper hold nothing from an earlier run. */
    static Context device() {
        Context context = RuntimeEnvironment.getApplication();
        try {
            Field helper = MyDatabase.class.getDeclaredField("sql");
            helper.setAccessible(true);
            helper.set(null, null);
            Field keyContext = mCons.class.getDeclaredField("keyContext");
            keyContext.setAccessible(true);
            keyContext.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        mCons.setUser(null);
        mCons.setMcrypt_Key(null);
        mCons.setMcrypt_IV(null);
        mCons.setIDK(null);
        mCons.setCountries(null);
        mCons.setCountriesNames(null);
        context.getSharedPreferences("DS_UNIQUE_ID", Context.MODE_PRIVATE).edit().putString("ID", DEVICE_ID).commit();
        return context;
    }

    /** A device where a user has signed in before: the stored user and the cached geo data. */
    static Context signedIn() {
        Context context = device();
        new MFunctions(context).saveUser(context, USER);
        context.getSharedPreferences("GEO_DATA", Context.MODE_PRIVATE).edit().putString("GEO_DATA", GEO).commit();
        return context;
    }

    /** The alert dialog on screen, not counting progress dialogs. */
    static AlertDialog shownAlert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    /** Runs the main looper until the condition gives a value (background threads and the server answer). */
    static <T> T idleUntil(Supplier<T> condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** Runs the step with the stub server down, as with no connection, and starts it again. */
    static <T> T offline(Callable<T> step) throws Exception {
        Class<?> server = ClassLoader.getSystemClassLoader().loadClass("stubserver.StubServer");
        server.getMethod("stop").invoke(null);
        try {
            return step.call();
        } finally {
            server.getMethod("start").invoke(null);
        }
    }
}
