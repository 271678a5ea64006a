package com.belsavex.contactpicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;

import com.belsavex.medmtm.diary.HealthActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import host.Core;

/** The core picks a contact; the contacts app answers; the contact's details and photo reach the core. */
@RunWith(RobolectricTestRunner.class)
public class ContactPickerTest
{
    private static final Uri PHOTO = Uri.parse("content://com.android.contacts/contacts/9/photo");

    /** The contacts provider, filled with one made-up contact: Ann (contact 9, raw contact 5) with a phone, an e-mail and a photo. */
    public static class Contacts extends ContentProvider
    {
        private static final Map<String, Map<String, Object>> ROWS = Map.of(
                "/data/11", Map.of("raw_contact_id", 5L, "display_name", "Ann Example", "data1", "555-0100"),
                "/raw_contacts/5", Map.of("contact_id", 9L),
                "/data 9 " + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, Map.of("data1", "ann@example.org"),
                "/contacts/9", Map.of("photo_uri", PHOTO.toString()));

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder)
        {
            MatrixCursor cursor = new MatrixCursor(projection);
            Map<String, Object> row = ROWS.get(args == null ? uri.getPath() : uri.getPath() + " " + String.join(" ", args));
            if (row != null)
            {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++)
                {
                    values[i] = row.get(projection[i]);
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void setUp()
    {
        Core.reset();
    }

    @Test
    public void pickedContactReachesTheCore() throws Exception
    {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(PHOTO, new ByteArrayInputStream(png.toByteArray()));

        HealthActivity activity = Robolectric.buildActivity(HealthActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(ContactPicker.pick());
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE, pick.intent.getType());

        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/data/11")));
        File avatar = new File(Environment.getExternalStorageDirectory(), "medmtemp/avatar.png");
        assertEquals("onContact(Ann Example, 555-0100, ann@example.org, " + avatar.getAbsolutePath() + ")", Core.last("onContact"));
        assertTrue(avatar.length() > 0);

        assertTrue(ContactPicker.pick());
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("onError()", Core.last("onError"));
    }
}
