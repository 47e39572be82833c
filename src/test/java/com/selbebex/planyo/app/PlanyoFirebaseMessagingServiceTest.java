/*
 * Feeds a push message and a new token to PlanyoFirebaseMessagingService and checks the
 * notification it posts, the page MainActivity opens next and what reaches BookingService. receive
 * saves a login first, so the service runs as for a logged-in user, and returns the
 * NotificationManager for the shadow to inspect.
 */
package com.selbebex.planyo.app;

import static com.selbebex.planyo.app.UserSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;
import com.selbebex.planyo.stubs.BookingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlanyoFirebaseMessagingServiceTest {

	/** A push message about this reservation id, as the service gets it with a login saved. */
	private static NotificationManager receive(String reservationId) throws Exception {
		Context context = loggedIn();
		Robolectric.setupService(PlanyoFirebaseMessagingService.class).onMessageReceived(
				new RemoteMessage.Builder("bookwise@gcm").addData("message", "New booking R42")
						.addData("reservation_id", reservationId).build());
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void messageWithReservationPostsANotificationAndTheAppShowsIt() throws Exception {
		// The notification is looked up under id 1 and must carry the message text and an intent
		// for MainActivity.
		Notification notification = shadowOf(receive("42")).getNotification(1);
		assertEquals("Bookwise Notification", shadowOf(notification).getContentTitle());
		assertEquals("New booking R42", shadowOf(notification).getContentText());
		assertEquals(MainActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		// Started after the message, the app opens the reservation with id 42 and title "R42"
		// instead of a section, and the saved reservation id is reset to 0 once it has been used.
		MainActivity main = startApp();
		String url = loadedUrl(main);
		assertTrue(url, url.startsWith(page("rental.php?id=42") + "101&"));
		assertEquals("R42", main.getActionBar().getTitle());
		assertEquals(0, PlanyoUtils.getPushNotificationReservationId());
	}

	@Test
	public void messageWithoutReservationPostsNothing() throws Exception {
		// A reservation_id of the string "null" must post no notification at all.
		assertEquals(0, shadowOf(receive("null")).size());
	}

	@Test
	public void newTokenReachesTheBookingService() throws Exception {
		loggedIn();
		PlanyoFirebaseMessagingService service = Robolectric.setupService(PlanyoFirebaseMessagingService.class);
		service.onNewToken("token-1");
		assertEquals("token-1", PlanyoUtils.loadKey("token", service));
		// The token is saved locally, and the value BookingService holds for LOGIN starts with the
		// token followed by "/".
		assertTrue(BookingService.token(LOGIN).startsWith("token-1/"));
	}
}
