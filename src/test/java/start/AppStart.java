package start;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorriro.friendfinderar.lib.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.net.BindException;

import standin.ContactsProvider;
import standin.LocationServer;

/**
 * The app's start with Robolectric as its host, run by the README's start command (not part of
 * the test suite, and asserting nothing). It registers the contacts stand-in with the contacts of
 * -Dcontacts="Name=number,...", makes the server stand-in reachable, takes the manifest's launcher
 * activity through create, start, resume and visible, then prints the screen and writes
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h640dp-hdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        try {
            // HttpServer.create binds in the constructor, so a port already in use fails there
            // with BindException, and start is never reached.
            new LocationServer(LocationServer.PORT, 1, "http://localhost:" + LocationServer.PORT + "/download", 0).start();
        } catch (BindException alreadyRunning) {
            // the README's server command runs it
        }
        // Robolectric routes queries for the contacts authority to this provider instance.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        // Contact ids run 1, 2, 3, … in the order the contacts are listed.
        int id = 1;
        // An entry without "=" leaves nameNumber with one element, so nameNumber[1] throws.
        for (String contact : System.getProperty("contacts", "Anna=+41791110001,Ben=+41791110002,Carla=+41791110003").split(",")) {
            String[] nameNumber = contact.split("=");
            AppTestSupport.addContact(id++, nameNumber[0].trim(), nameNumber[1].trim());
        }

        // Limiting the intent to the app's own package makes only its launcher activity resolve.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // resolveActivity gives null when nothing matches, and info.activityInfo then throws.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        Class<? extends Activity> activityClass = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // setup() takes the controller through create, start, postCreate, resume and visible.
        Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();
        // Runs work posted during start-up, such as dialogs shown from callbacks, before the dump.
        ShadowLooper.idleMainLooper();

        View screen = activity.getWindow().getDecorView();
        System.out.println("=== " + activityClass.getName());
        print(screen, "");
        // The decor view fills the configured screen: 400×640 dp at hdpi (1.5) gives a 600×960
        // bitmap.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        // The shown-dialog list keeps dialogs that were later dismissed, hence the isShowing
        // check.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing())
                continue;
            View dialogView = dialog.getWindow().getDecorView();
            System.out.println("=== dialog");
            print(dialogView, "");
            canvas.save();
            // Centres the dialog; for example, a 500 px wide dialog on the 600 px screen is
            // shifted by 50.
            canvas.translate((screen.getWidth() - dialogView.getWidth()) / 2f, (screen.getHeight() - dialogView.getHeight()) / 2f);
            // drawARGB fills the whole clip whatever the translation, dimming the screen before
            // the dialog is drawn on top undimmed.
            canvas.drawARGB(0x80, 0, 0, 0);
            dialogView.draw(canvas);
            // Restores the untranslated canvas for the next dialog.
            canvas.restore();
        }
        // The path is relative to the working directory; without a target folder, FileOutputStream
        // throws FileNotFoundException.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== screenshot: " + png.getAbsolutePath());
    }

    /**
     * A view that is not VISIBLE is skipped together with its whole subtree; each level is
     * indented by two more spaces.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Only positive ids are looked up; a positive id that is not a resource, such as one from
        // View.generateViewId, makes getResourceEntryName throw.
        String id = view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        // Text is shown in quotes only for a TextView with non-empty text.
        String text = view instanceof TextView && ((TextView) view).getText().length() > 0 ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
