/*
 * Lets a user pick a phone contact and hands that contact's name, number, first email and saved
 * photo to native code. init must run first to store the activity. pick starts the system picker,
 * and the host must forward activity results to onActivityResult, which ignores every request code
 * but its own. The handler chains content-provider lookups: the picked phone row gives the raw
 * contact id, that gives the contact id, and the contact id keys the email and photo queries. The
 * handler then calls onContact or onError.
 */
package com.belsavex.contactpicker;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;

import com.belsavex.logger.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class ContactPicker
{

    /**
     * Static, so one picker is shared across the process; pick and onActivityResult do nothing
     * useful while it is null.
     */
    static private Activity m_activity = null;
    /**
     * Tags the picker request so onActivityResult can tell its result apart from other results the
     * host forwards.
     */
    static private final int REQUEST_CODE = 0x1004;

    static public void init(Activity activity)
    {
        m_activity = activity;
    }

    /**
     * Returns false only when init has not run. True means the picker was launched, not that a
     * contact was chosen; the choice arrives later through onActivityResult.
     */
    static public boolean pick()
    {
        if (m_activity == null)
        {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        // The phone content type asks the picker for a phone entry, whose columns the first query
        // below reads.
        intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        m_activity.startActivityForResult(intent, REQUEST_CODE);

        return true;
    }

    static public void onActivityResult(int requestCode, int responseCode, Intent data)
    {
        if (m_activity != null && requestCode == REQUEST_CODE)
        {
            Logger.str("ContactPicker.onActivityResult: " + responseCode);
            // Any result other than RESULT_OK, including the user backing out, is reported as an
            // error and no lookup is made.
            if (responseCode != Activity.RESULT_OK)
            {
                onError();
                return;
            }

            // Each field starts empty and keeps that value when its lookup fails, so a contact
            // with only some values can still be reported.
            String name = "";
            String phone = "";
            String email = "";
            String avatarPath = "";
            // Stays 0 if the raw contact lookup fails; the email and photo queries then run with
            // contact id 0.
            long id = 0l;

            ContentResolver cr = m_activity.getContentResolver();
            // Two slots because the phone row cursor and the raw contact cursor are open at the
            // same time; later queries reuse the first slot.
            Cursor[] cursor = new Cursor[2];
            cursor[0] = null;
            cursor[1] = null;
            // Exceptions from this block are swallowed so that the email and photo lookups still
            // run.
            try
            {
                // retrieve name and phone
                cursor[0] = cr.query(data.getData(),
                        new String[]{ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                                ContactsContract.CommonDataKinds.Phone.NUMBER},
                        null, null, null);
                try
                {
                    if (cursor[0] != null && cursor[0].moveToFirst())
                    {
                        name = cursor[0].getString(1);
                        phone = cursor[0].getString(2);
                        // look up the contact id through the raw contact
                        long rawContactId = cursor[0].getLong(0);
                        // The raw contact id is turned into the aggregate contact id, because the
                        // email and photo lookups below are keyed by contact.
                        cursor[1] = cr.query(ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactId),
                                new String[]{ContactsContract.RawContacts.CONTACT_ID},
                                null, null, null);
                        if (cursor[1] != null && cursor[1].moveToFirst())
                        {
                            id = cursor[1].getLong(0);
                        }
                    }
                }
                finally
                {
                    // Both cursors are closed only here, after the contact id has been read from
                    // the second one.
                    if (cursor[0] != null && !cursor[0].isClosed())
                    {
                        cursor[0].close();
                    }
                    if (cursor[1] != null && !cursor[1].isClosed())
                    {
                        cursor[1].close();
                    }
                }
            }
            catch (Exception ex)
            {
            }

            // retrieve email
            cursor[0] = null;
            try
            {
                // Selects Data rows of the email MIME type for this contact. When the contact has
                // several addresses, only the first row's address is kept.
                cursor[0] = cr.query(ContactsContract.Data.CONTENT_URI,
                        new String[]{ContactsContract.CommonDataKinds.Email.ADDRESS},
                        ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
                        new String[]{String.valueOf(id), ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE}, null);
                if (cursor[0] != null && cursor[0].moveToFirst())
                {
                    email = cursor[0].getString(0);
                }
            }
            catch (Exception ex)
            {
            }
            finally
            {
                if (cursor[0] != null && !cursor[0].isClosed())
                {
                    cursor[0].close();
                }
            }

            // retrieve contact image
            cursor[0] = null;
            FileOutputStream out = null;
            // Any exception while reading, decoding or saving the photo is swallowed and leaves
            // avatarPath empty.
            try
            {
                cursor[0] = cr.query(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id),
                        new String[]{ContactsContract.Contacts.PHOTO_URI},
                        null, null, null);
                if (cursor[0] != null && cursor[0].moveToFirst())
                {
                    String uri = cursor[0].getString(0);
                    InputStream in = cr.openInputStream(Uri.parse(uri));
                    Bitmap photo = BitmapFactory.decodeStream(in);
                    in.close();
                    if (photo != null)
                    {
                        // The photo goes to one fixed file, medmtemp/avatar.png under external
                        // storage, so each pick overwrites the previous avatar.
                        String folder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/medmtemp";
                        File dir = new File(folder);
                        if (!dir.exists())
                        {
                            dir.mkdirs();
                        }
                        String avatar = folder + "/avatar.png";
                        out = new FileOutputStream(new File(avatar));
                        // The path is passed on only when the PNG was written successfully.
                        if (photo.compress(Bitmap.CompressFormat.PNG, 85, out))
                            avatarPath = avatar;
                        out.flush();
                        out.close();
                    }
                }
            }
            catch (Exception ex)
            {
            }
            finally
            {
                if (cursor[0] != null && !cursor[0].isClosed())
                {
                    cursor[0].close();
                }
            }

            // A contact is reported if at least one of the four values is non-empty. If every
            // lookup came back empty, onError is called instead.
            if ((name != null && !name.equals("")) || (phone != null && !phone.equals("")) || (email != null && !email.equals("")) || (avatarPath != null && !avatarPath.equals("")))
                onContact(name, phone, email, avatarPath);
            else
                onError();
        }
    }

    /**
     * Values that could not be read arrive as empty strings.
     */
    static private native void onContact(String name, String phone, String email, String avatarPath);

    static private native void onError();
}
