/*
 * Robolectric tests that drive CropImageActivity end to end: they launch it with the intent its
 * static crop helpers build, answer its album or camera request with a generated JPEG, tap its
 * buttons and read back the CropItem it returns. Shared helpers feed pictures, poll the main
 * looper until a submit finishes, and turn picture coordinates into touches on the crop view. The
 * pictures are blue with a red top-left quarter, so pixel checks reveal both rotation and crop
 * position.
 */
package com.baijiahulian.common.cropper;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.baijiahulian.common.cropper.CropImageActivity.CropImageType;
import com.baijiahulian.common.cropperv2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import static com.baijiahulian.common.cropper.CropImageActivity.ChooseImageType.*;
import static com.baijiahulian.common.cropper.CropImageActivity.CropImageType.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CropImageActivityTest {

    /**
     * Runs before each test, so each starts with storage mounted; one test unmounts it afterwards.
     */
    @Before
    public void mountStorageAndForgetFileProviderRoots() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // FileProvider keeps its roots in a static field, but every test has a new data folder.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // If FileProvider has no field of that name, getDeclaredField throws NoSuchFieldException
        // and every test fails here.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void cropFromActivityStartsForResultWithExtras() {
        // setup() drives the host through create, start and resume.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CropImageActivity.crop(host, TYPE_CHOOSE_FROM_ALBUM, TYPE_CROP_IMAGE_FIX, 4, 3);
        // started() gives request code, chooseType, cropType, width and height; here the 4 and 3
        // are the ratio passed in.
        assertEquals("9999 1 3 4 3", started(shadowOf(host).getNextStartedActivityForResult()));
        CropImageActivity.crop(host, TYPE_CHOOSE_FROM_CAMERA, TYPE_CROP_IMAGE_SQUARE);
        // The two-argument form passes no ratio, so width and height read as 0.
        assertEquals("9999 0 2 0 0", started(shadowOf(host).getNextStartedActivityForResult()));
        // A fixed crop without ratio numbers is rejected.
        assertThrows(IllegalArgumentException.class,
                () -> CropImageActivity.crop(host, TYPE_CHOOSE_FROM_ALBUM, TYPE_CROP_IMAGE_FIX));
    }

    public static class HostFragment extends Fragment {
        /**
         * Records the delivered request code to prove the result was routed to this fragment.
         */
        int requestCode;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
        }
    }

    @Test
    public void cropFromFragmentReturnsToTheFragment() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        HostFragment fragment = new HostFragment();
        // commitNow attaches the fragment at once, before crop() uses it.
        host.getSupportFragmentManager().beginTransaction().add(fragment, "crop").commitNow();
        CropImageActivity.crop(fragment, TYPE_CHOOSE_FROM_ALBUM, TYPE_CROP_IMAGE_FIX, 4, 3);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(CropImageActivity.class.getName(), started.getComponent().getClassName());
        // The host receives the result and passes it on to the fragment.
        shadowOf(host).receiveResult(started, Activity.RESULT_OK, new Intent());
        assertEquals(CropImageActivity.REQUEST_CODE_CROP_IMAGE, fragment.requestCode);
        assertThrows(IllegalArgumentException.class,
                () -> CropImageActivity.crop(fragment, TYPE_CHOOSE_FROM_ALBUM, TYPE_CROP_IMAGE_FIX));
    }

    @Test
    public void albumPictureIsLoadedByPathOrStreamWithinTheScreenWidth() throws Exception {
        // The screen is 320 pixels wide.
        CropImageActivity activity = start(TYPE_CHOOSE_FROM_ALBUM, TYPE_CROP_IMAGE_NONE);
        // Peeking leaves the request queued so pick() can answer it.
        Intent picker = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT + " image/jpeg", picker.getAction() + " " + picker.getType());
        pick(activity, new Intent().setData(Uri.fromFile(jpeg(640, 320))));
        CropItem item = submit(activity);
        // The 640 x 320 picture is scaled by half to 320 x 160.
        assertSize(320, 160, item);
        assertTrue(item.file.contains("/image/"));
        // Checks the saved file itself, not only the size reported in the item.
        assertEquals(320, BitmapFactory.decodeFile(item.file).getWidth());

        activity = start(TYPE_CHOOSE_FROM_ALBUM, TYPE_CROP_IMAGE_NONE);
        // No row is registered for this Uri, so it has no path and the picture must come from its
        // stream.
        Uri streamOnly = Uri.parse("content://gallery/pictures/1");
        shadowOf(activity.getContentResolver()).registerInputStream(streamOnly, new ByteArrayInputStream(jpegBytes(640, 320)));
        pick(activity, new Intent().setData(streamOnly));
        assertSize(320, 160, submit(activity));
    }

    @Test
    public void cameraPictureIsReadFromTheFileItWasToldToWrite() throws Exception {
        // A 300 x 200 picture is narrower than 320 and keeps its size.
        assertSize(300, 200, takePhoto(controller(TYPE_CHOOSE_FROM_CAMERA, TYPE_CROP_IMAGE_NONE, 0, 0), false));
    }

    @Test
    public void eachCropTypeGivesItsWindow() throws Exception {
        // On a 320 x 240 picture the square is 240 x 240, ratio 2:3 gives 160 x 240 at full
        // height, RECT gives a 16:9 window of 320 x 180, and NONE and FREE keep the whole picture.
        assertSize(240, 240, submit(loaded(TYPE_CROP_IMAGE_SQUARE, 0, 0)));
        assertSize(160, 240, submit(loaded(TYPE_CROP_IMAGE_FIX, 2, 3)));
        assertSize(320, 180, submit(loaded(TYPE_CROP_IMAGE_RECT, 0, 0)));
        assertSize(320, 240, submit(loaded(TYPE_CROP_IMAGE_NONE, 0, 0)));
        assertSize(320, 240, submit(loaded(TYPE_CROP_IMAGE_FREE, 0, 0)));
    }

    @Test
    public void dragsResizeByCornersAndMoveWithinThePicture() throws Exception {
        // A free window is the whole 320 x 240 picture; its bottom right corner goes up and past the right edge.
        CropImageActivity activity = loaded(TYPE_CROP_IMAGE_FREE, 0, 0);
        // Corner 3 is held; width is clamped to 320 and height follows the touch to 120.
        drag(activity, 320, 240, 1000, 120);
        assertSize(320, 120, submit(activity));

        // A square window (40, 0, 280, 240) keeps its ratio, then is dragged past the picture's corner.
        activity = loaded(TYPE_CROP_IMAGE_SQUARE, 0, 0);
        // Corner 3 moves to (160, 200) but the ratio makes the window (40, 0, 160, 120).
        drag(activity, 280, 240, 160, 200);
        // Grabbed inside, the window moves by (900, 900) clamped to (160, 120), ending at (200,
        // 120, 320, 240).
        drag(activity, 100, 100, 1000, 1000);
        CropItem item = submit(activity);
        assertSize(120, 120, item);
        // Crop pixel (60, 60) is picture pixel (260, 180), outside the red quarter (0..160,
        // 0..120).
        assertEquals(Color.BLUE, nearest(BitmapFactory.decodeFile(item.file).getPixel(60, 60)));
    }

    @Test
    public void exifOrientationIsTurnedUpright() throws Exception {
        File file = jpeg(320, 160);
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        CropImageActivity activity = start(TYPE_CHOOSE_FROM_ALBUM, TYPE_CROP_IMAGE_NONE);
        pick(activity, new Intent().setData(Uri.fromFile(file)));
        CropItem item = submit(activity);
        // The 320 x 160 picture turned a quarter is 160 x 320; red now covers x 80..160, y 0..160,
        // where (120, 40) lies.
        assertSize(160, 320, item);
        // turned clockwise, the red top left quarter is now the top right one
        assertEquals(Color.RED, nearest(BitmapFactory.decodeFile(item.file).getPixel(120, 40)));
    }

    @Test
    public void rotateTurnsAFurtherQuarterEachTap() throws Exception {
        CropImageActivity activity = loaded(TYPE_CROP_IMAGE_NONE, 0, 0);
        // One tap turns the 320 x 240 picture into 240 x 320.
        activity.findViewById(R.id.btn_rotate).performClick();
        assertSize(240, 320, submit(activity));
    }

    @Test
    public void failedCropDisablesRotateAndStays() throws Exception {
        CropImageActivity activity = start(TYPE_CHOOSE_FROM_ALBUM, TYPE_CROP_IMAGE_FREE);
        // No picture was picked, so no result intent is set and submit() returns null.
        assertNull(submit(activity));
        // The disabled rotate button is also what ends submit()'s polling loop.
        assertFalse(activity.findViewById(R.id.btn_rotate).isEnabled());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void cancelReopensTheSamePicker() {
        CropImageActivity activity = start(TYPE_CHOOSE_FROM_ALBUM, TYPE_CROP_IMAGE_FREE);
        // Removes the first picker request so the next one found is the reopened picker.
        shadowOf(activity).getNextStartedActivityForResult();
        activity.findViewById(R.id.btn_cancel).performClick();
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void pickerWithoutPictureCancelsTheCrop() {
        CropImageActivity activity = start(TYPE_CHOOSE_FROM_ALBUM, TYPE_CROP_IMAGE_FREE);
        ShadowActivity shadow = shadowOf(activity);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadow.getResultCode());

        activity = start(TYPE_CHOOSE_FROM_CAMERA, TYPE_CROP_IMAGE_FREE);
        shadow = shadowOf(activity);
        // From the camera, RESULT_FIRST_USER is neither OK nor canceled, yet it still cancels the
        // crop and shows a toast.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_FIRST_USER, null);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadow.getResultCode());
        assertEquals("加载图片失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unavailableStorageCancelsTheCrop() {
        // Unmounted storage makes the activity show a toast and finish at once with
        // RESULT_CANCELED.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        CropImageActivity activity = start(TYPE_CHOOSE_FROM_ALBUM, TYPE_CROP_IMAGE_FREE);
        assertEquals("手机存储不可用", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void recreationKeepsThePictureAndTheCropType() throws Exception {
        ActivityController<CropImageActivity> controller = controller(TYPE_CHOOSE_FROM_ALBUM, TYPE_CROP_IMAGE_SQUARE, 0, 0);
        pick(controller.get(), new Intent().setData(Uri.fromFile(jpeg(320, 240))));
        // Cleared so that after recreation an empty queue proves no new picker was opened.
        shadowOf(controller.get()).clearNextStartedActivities();
        // the saved state holds no bitmap, too big for a binder transaction
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        // A 320 x 240 ARGB_8888 bitmap alone would take 307200 bytes, far above this bound.
        assertTrue(parcel.dataSize() < 10000);
        CropImageActivity activity = controller.recreate().get();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertSize(240, 240, submit(activity));

        // a picture with no path is read again from its Uri
        controller = controller(TYPE_CHOOSE_FROM_ALBUM, TYPE_CROP_IMAGE_NONE, 0, 0);
        Uri streamOnly = Uri.parse("content://gallery/pictures/2");
        // A supplier gives a fresh stream each time, needed because the picture is read before and
        // again after recreation.
        shadowOf(controller.get().getContentResolver()).registerInputStreamSupplier(streamOnly, () -> new ByteArrayInputStream(jpegBytes(640, 320)));
        pick(controller.get(), new Intent().setData(streamOnly));
        assertSize(320, 160, submit(controller.recreate().get()));

        // recreated while the camera app is out
        assertSize(300, 200, takePhoto(controller(TYPE_CHOOSE_FROM_CAMERA, TYPE_CROP_IMAGE_NONE, 0, 0), true));
    }

    @Test
    public void imageContentUriOfAKnownPictureOrNullForAMissingFile() {
        Activity context = Robolectric.buildActivity(Activity.class).setup().get();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "known.jpeg");
        // Inserting through the content resolver creates the image row whose DATA column holds its
        // file path.
        Uri known = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Cursor cursor = context.getContentResolver().query(known, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        assertTrue(cursor.moveToFirst());
        File file = new File(cursor.getString(0));
        cursor.close();
        // The expected Uri ends with the new row's id.
        assertEquals("content://media/external/images/media/" + known.getLastPathSegment(),
                CropImageActivity.getImageContentUri(context, file).toString());
        // A file with no image row gives null.
        assertNull(CropImageActivity.getImageContentUri(context, new File("/no/such/picture.jpeg")));
    }

    // plays the camera, the activity recreated while it is out when asked: writes a 300 x 200
    // picture through the Uri that the camera was given, then submits
    private static CropItem takePhoto(ActivityController<CropImageActivity> controller, boolean recreate) throws Exception {
        // The camera request was already started during setup.
        IntentForResult camera = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera is handed a content Uri under the package name plus ".fileprovider"
        // authority.
        assertEquals("content://" + controller.get().getPackageName() + ".fileprovider",
                output.getScheme() + "://" + output.getAuthority());
        // Recreating here models the activity being destroyed while the camera is in front; the
        // output location must survive in its saved state.
        CropImageActivity activity = recreate ? controller.recreate().get() : controller.get();
        // Writes through the content resolver to the handed Uri, as a camera app would.
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            out.write(jpegBytes(300, 200));
        }
        // Null data, because the picture is taken from the file it was told to write.
        shadowOf(activity).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, null);
        return submit(activity);
    }

    // started with the intent that crop() makes
    private static ActivityController<CropImageActivity> controller(CropImageActivity.ChooseImageType choose,
                                                                    CropImageType crop, int w, int h) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CropImageActivity.crop(host, choose, crop, w, h);
        // setup() makes the activity open its picker or camera straight away.
        return Robolectric.buildActivity(CropImageActivity.class, shadowOf(host).getNextStartedActivity()).setup();
    }

    private static CropImageActivity start(CropImageActivity.ChooseImageType choose, CropImageType crop) {
        return controller(choose, crop, 0, 0).get();
    }

    // started for the album and showing a 320 x 240 picture
    private static CropImageActivity loaded(CropImageType crop, int w, int h) throws Exception {
        CropImageActivity activity = controller(TYPE_CHOOSE_FROM_ALBUM, crop, w, h).get();
        pick(activity, new Intent().setData(Uri.fromFile(jpeg(320, 240))));
        return activity;
    }

    private static void pick(CropImageActivity activity, Intent data) {
        ShadowActivity shadow = shadowOf(activity);
        // Answers the pending picker request with RESULT_OK and the given data.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
    }

    // taps submit and waits for the crop; the CropItem, or null when none came back
    private static CropItem submit(CropImageActivity activity) throws InterruptedException {
        View rotate = activity.findViewById(R.id.btn_rotate);
        activity.findViewById(R.id.btn_submit).performClick();
        // Polls at most 500 times at 10 ms, about 5 s, idling the main looper so posted work can
        // run, and stops once the activity finishes or the rotate button is disabled.
        for (int i = 0; i < 500 && !activity.isFinishing() && rotate.isEnabled(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent result = shadowOf(activity).getResultIntent();
        return result == null ? null : (CropItem) result.getSerializableExtra(CropImageActivity.KEY_CROP_ITEM);
    }

    // drags on the crop view from one point of the 320 x 240 picture to another
    private static void drag(CropImageActivity activity, float fromX, float fromY, float toX, float toY) {
        View view = activity.findViewById(R.id.crop_image);
        // Same fit-and-centre arithmetic as the crop view's image rectangle, for a 320 x 240
        // picture.
        float scale = Math.min(view.getWidth() / 320f, view.getHeight() / 240f);
        float left = (view.getWidth() - 320 * scale) / 2;
        float top = (view.getHeight() - 240 * scale) / 2;
        // Down at the start point, then a single move and an up at the end point, so each drag is
        // one jump.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            boolean down = action == MotionEvent.ACTION_DOWN;
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
                    left + (down ? fromX : toX) * scale, top + (down ? fromY : toY) * scale, 0));
        }
    }

    private static String started(IntentForResult started) {
        Intent intent = started.intent;
        assertEquals(CropImageActivity.class.getName(), intent.getComponent().getClassName());
        // A default of -1 distinguishes a missing type extra from a real value.
        return started.requestCode + " " + intent.getIntExtra("chooseType", -1) + " " + intent.getIntExtra("cropType", -1)
                + " " + intent.getIntExtra("width", 0) + " " + intent.getIntExtra("height", 0);
    }

    private static void assertSize(int width, int height, CropItem item) {
        // Compared as one string so a failure shows both sides at once.
        assertEquals(width + " x " + height, item.width + " x " + item.height);
    }

    // the JPEG's colour with each channel rounded to 0 or 255
    private static int nearest(int color) {
        // Integer division maps 0..127 to 0 and 128..255 to 255, absorbing JPEG colour drift.
        return Color.rgb(Color.red(color) / 128 * 255, Color.green(color) / 128 * 255, Color.blue(color) / 128 * 255);
    }

    // a JPEG of a blue picture with a red top left quarter
    private static byte[] jpegBytes(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        new Canvas(bitmap).drawRect(0, 0, width / 2f, height / 2f, red);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 100 keeps colour drift small enough for nearest().
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    private static File jpeg(int width, int height) throws Exception {
        // A plain file on disk, so Uri.fromFile gives a file Uri whose path is read directly.
        File file = File.createTempFile("picture", ".jpeg");
        Files.write(file.toPath(), jpegBytes(width, height));
        return file;
    }
}
