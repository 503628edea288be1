package com.garlerel.zjjk;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.ImageDecoder;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.antong.truckmarket.R;
import com.garlerel.zjjk.network.RequestHttp;
import com.garlerel.zjjk.util.FilePathUtil;
import com.garlerel.zjjk.util.SPUserUtil;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowImageDecoder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the backend stand-in for a test and waits for the app's requests to come back; plays the
 * device's part (location, geocoder, camera) and the user's (screens, dialogs).
 */
public final class TestSupport {

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** The device's geocoder: finds the addresses of the last {@link #fixAt} around the fix. */
    @Implements(Geocoder.class)
    public static class NearbyGeocoder {
        static String city;
        static List<String> addressLines = new ArrayList<String>();

        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            List<Address> addresses = new ArrayList<Address>();
            for (String line : addressLines.subList(0, Math.min(maxResults, addressLines.size()))) {
                Address address = new Address(Locale.CHINA);
                address.setAddressLine(0, line);
                address.setLocality(city);
                address.setLatitude(latitude);
                address.setLongitude(longitude);
                addresses.add(address);
            }
            return addresses;
        }
    }

    /**
     * Robolectric's legacy graphics lacks the file-descriptor decoder that ImageView.setImageURI
     * uses for the photo's content Uri; this one reads the descriptor as a stream.
     */
    @Implements(ImageDecoder.class)
    public static class StreamImageDecoder extends ShadowImageDecoder {
        @Implementation
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
                                              ImageDecoder.Source source) {
            return nCreate(new FileInputStream(fd), new byte[16 * 1024], preferAnimation, source);
        }
    }

    /** The screens a test starts; destroyed at its end, so none is left listening on the event bus. */
    public static final class Screens {
        private final List<ActivityController<? extends Activity>> started =
                new ArrayList<ActivityController<? extends Activity>>();

        public <T extends Activity> T start(Class<T> screen, Intent intent) {
            ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
            started.add(controller);
            return controller.setup().get();
        }

        /** The screen started last. */
        public Activity last() {
            return started.get(started.size() - 1).get();
        }

        /** Leaves the screen: it finishes and is destroyed. */
        public void close(Activity screen) {
            screen.finish();
            for (ActivityController<? extends Activity> controller : new ArrayList<>(started)) {
                if (controller.get() == screen) {
                    controller.pause().stop().destroy();
                    started.remove(controller);
                }
            }
        }

        public void destroyAll() {
            for (ActivityController<? extends Activity> controller : started) {
                controller.pause().stop().destroy();
            }
        }
    }

    private TestSupport() {
    }

    /** A fresh backend from the seed, with the app pointed at it. */
    public static Backend startBackend() throws Exception {
        // FileProvider keeps its roots in a static cache, but each test has new storage folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        Backend backend = new Backend(new File("stubs/backend/seed.json"));
        System.setProperty("webPort", String.valueOf(backend.start(0)));
        RequestHttp.loadServerConfigFromAssets(RuntimeEnvironment.getApplication(), true);
        return backend;
    }

    /** What a login as the account keeps (Act_Login and RequestHttp's login answer): its session and its fields. */
    public static void logIn(Backend backend, String userName) throws Exception {
        JSONObject account = backend.find("accounts", "userName", userName);
        SPUserUtil.setSessionId(backend.openSession(account));
        SPUserUtil.setEnterpriseId(account.getString("enterpriseId"));
        SPUserUtil.setUserName(userName);
        SPUserUtil.setPassword(account.getString("password"));
        SPUserUtil.setPersonName(account.getString("personName"));
        SPUserUtil.setDriverId(account.getString("driverId"));
        SPUserUtil.setUserId(account.getString("userId"));
    }

    /** Runs the main looper until the condition holds, or fails after ten seconds. */
    public static void await(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.holds()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not reached in time");
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A location fix here now, and the addresses (in the city, if given) the geocoder finds around it. */
    public static void fixAt(double latitude, double longitude, String city, String... addressLines) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
        NearbyGeocoder.city = city;
        NearbyGeocoder.addressLines = Arrays.asList(addressLines);
    }

    /**
     * As on a device, the app's external files folder lies under the external storage (the camera's
     * FileProvider root).
     */
    public static void mountExternalStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File storage = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        while (!"Android".equals(storage.getName())) {
            storage = storage.getParentFile();
        }
        ShadowEnvironment.setExternalStorageDirectory(storage.getParentFile().toPath());
    }

    /** Taps the photo control and answers the camera it opens. */
    public static void takePhoto(Activity screen, int control) throws Exception {
        assertTrue(screen.findViewById(control).performClick());
        answerCamera(screen);
    }

    /** Answers the camera the screen has just opened: a photo where the screens keep the camera's photo. */
    public static void answerCamera(Activity screen) throws Exception {
        ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).getNextStartedActivity(); // the same start, as a plain one
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        picture(new File(FilePathUtil.getTempImageFilePath()));
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null);
    }

    /** A small JPEG, as the camera writes. */
    public static File picture(File file) throws Exception {
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    /** The latest dialog, once it shows the view. */
    public static Dialog awaitDialogWith(final int viewId) throws Exception {
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(viewId) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** Picks the row at the position of the list dialog the screen shows (nearby addresses, kinds). */
    public static void pickFromList(int position) throws Exception {
        ListView items = (ListView) awaitDialogWith(R.id.simpleTextLV).findViewById(R.id.simpleTextLV);
        items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
    }

    public static void clickButton(Dialog dialog, String label) {
        View button = findButton(dialog.getWindow().getDecorView(), label);
        assertNotNull(button);
        button.performClick();
    }

    private static View findButton(View view, String label) {
        if (view instanceof Button && label.equals(((Button) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findButton(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The intent the screen sent to open the next one, checked to be for that one. */
    public static Intent next(Activity from, Class<?> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started, expected " + screen.getSimpleName(), intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
