package cyralix.ccsh;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.ledger.DatabaseHelper;
import com.android.externalstorage.ExternalStorageProvider;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** What the screen tests share: the device's parts that the app meets, and steps a person takes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.ShadowFolderGrant.class)
public abstract class AppTest {
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * The device answers a folder's permission check from the grants the app took, where
     * Robolectric answers "granted" to any URI.
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class ShadowFolderGrant extends ShadowContextImpl {
        @Implementation
        protected int checkUriPermission(Uri uri, int pid, int uid, int modeFlags) {
            for (UriPermission grant : RuntimeEnvironment.getApplication().getContentResolver().getPersistedUriPermissions())
                if (grant.getUri().equals(uri) && grant.isReadPermission() && grant.isWritePermission())
                    return PackageManager.PERMISSION_GRANTED;
            return PackageManager.PERMISSION_DENIED;
        }
    }

    @Before
    public void newProcess() throws Exception {
        // Each test is a new process of the app, whose screens keep static storage state
        Field prefs = AccountsActivity.class.getDeclaredField("prefs");
        prefs.setAccessible(true);
        prefs.set(null, null);
        ProviderInfo info = new ProviderInfo();
        info.authority = ExternalStorageProvider.AUTHORITY;
        Robolectric.buildContentProvider(ExternalStorageProvider.class).create(info);
        // Android creates the app's own provider as its process starts; Robolectric waits for a first use
        Robolectric.setupContentProvider(MyFileContentProvider.class, app.getPackageName());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    <T extends Activity> T start(Class<T> screen) {
        return start(screen, new Intent(app, screen));
    }

    <T extends Activity> T start(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /** Starts what the screen asked Android to start last, and checks that it is of that class. */
    <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        org.junit.Assert.assertEquals(screen.getName(), intent.getComponent().getClassName());
        return start(screen, intent);
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
    }

    static void type(Dialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Presses a button of the latest alert, platform or AppCompat. */
    static void press(int which) {
        Dialog dialog = dialog();
        if (dialog instanceof AlertDialog) ((AlertDialog) dialog).getButton(which).performClick();
        else ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        idle();
    }

    /** Taps the view that shows exactly this label. */
    static void tap(Activity activity, String label) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found)
            if (((TextView) view).getText().toString().equals(label)) {
                view.performClick();
                idle();
                return;
            }
        throw new AssertionError("No " + label);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    SQLiteDatabase db() {
        return new DatabaseHelper(app).getWritableDatabase();
    }

    void exec(String sql, Object... args) {
        SQLiteDatabase db = db();
        db.execSQL(sql, args);
        db.close();
    }

    /** The first column of a query's rows, joined by commas. */
    String column(String sql, String... args) {
        SQLiteDatabase db = db();
        Cursor c = db.rawQuery(sql, args);
        StringBuilder out = new StringBuilder();
        while (c.moveToNext()) out.append(out.length() > 0 ? "," : "").append(c.getString(0));
        c.close();
        db.close();
        return out.toString();
    }
}
