/*
 * Opens the scanner from drawer entry 9 with request code 111 and checks that a scanned QR code
 * sends MainActivity to qr-go.php with the code's value URL-encoded. There are no camera frames
 * here, so the test reaches into the activity's detector, hands its processor a detection
 * directly, and passes the scanner's result back to MainActivity.
 */
package com.selbebex.planyo.app.barcode;

import static com.selbebex.planyo.app.UserSteps.*;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.selbebex.planyo.app.MainActivity;

import java.lang.reflect.Field;
import java.net.URLEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BarcodeCaptureActivityTest {

	@SuppressWarnings("unchecked")
	@Test
	public void scannedQrCodeOpensItsPage() throws Exception {
		loggedIn();
		MainActivity main = startApp();
		BarcodeCaptureActivity scan = openFromDrawer(main, 9, BarcodeCaptureActivity.class, 111);

		// the camera sees nothing here: hand the detector's processor what it would detect
		Detector<Barcode> detector = ReflectionHelpers.getField(scan, "mDetector");
		Detector.Processor<Barcode> processor = null;
		// The detector's processor field is found by its type, not its name, and made accessible
		// before it is read.
		for (Field field : Detector.class.getDeclaredFields()) {
			if (field.getType() == Detector.Processor.class) {
				field.setAccessible(true);
				processor = (Detector.Processor<Barcode>) field.get(detector);
			}
		}
		Barcode code = new Barcode();
		code.format = Barcode.QR_CODE;
		code.rawValue = code.displayValue = "https://example.org/x?a=1";
		SparseArray<Barcode> items = new SparseArray<>();
		items.put(1, code);
		// A single QR code under key 1 is delivered as one detection, after which the scanner must
		// be finishing with its result set.
		processor.receiveDetections(new Detector.Detections<>(items, new Frame.Metadata(), true));

		assertTrue(scan.isFinishing());
		shadowOf(main).receiveResult(scan.getIntent(), shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
		String url = loadedUrl(main);
		assertTrue(url, url.startsWith(page("qr-go.php?url=" + URLEncoder.encode(code.displayValue, "UTF-8"))));
	}
}
