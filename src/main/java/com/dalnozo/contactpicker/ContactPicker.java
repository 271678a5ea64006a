/*
 * Lets native code pick a phone contact through the system picker and get back its name, number,
 * first email and photo. init stores the activity, pick launches the picker, and the host activity
 * must forward its onActivityResult here. That method then queries the contacts provider in three
 * separate steps (phone row, email, photo) and reports through native onContact or onError. All
 * state is static, so one activity and one pending pick are tracked at a time.
 */
package com.dalnozo.contactpicker;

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

import com.dalnozo.logger.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class ContactPicker {
	/**
	 * Shared by all methods; while it is null, pick returns false and onActivityResult ignores
	 * every result.
	 */
	static private Activity m_activity = null;
	
	static private final int REQUEST_CODE = 0x1004;
	
	/**
	 *  must be called before the other methods
	 * @param activity activity used to start the picker
	 */
	static public void init(Activity activity)
	{
		m_activity = activity;
	}
	
	/**
	 * start Contact Picker activity

	 * @return true if started, false otherwise
	 */
	static public boolean pick()
	{
		if(m_activity == null) {
			return false;
		}

		Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		// Setting the phone content type makes the picker return the URI of a single phone data
		// row, which is why the first query can read RAW_CONTACT_ID, DISPLAY_NAME and NUMBER
		// directly.
		intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        m_activity.startActivityForResult(intent, REQUEST_CODE);		
		return true;
	}
	
	
	
	/**
	 * to be called from the activity's onActivityResult
	 * @param requestCode to check proper activity request
	 * @param resultCode
	 * @param data contact data
	 */
	static public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(m_activity == null) {
			return;
		}
		// Results with other request codes are left for other handlers of the same activity; a
		// cancelled pick with this code reports onError.
		if(requestCode != REQUEST_CODE) {
			return;
		}
		Logger.str("ContactPicker.onActivityResult: " + resultCode);
		if(resultCode != Activity.RESULT_OK) {
			onError();
			return;
		}
		
		ContentResolver contentResolver = m_activity.getContentResolver();
		
		String name = "";
		String phone = "";
		String email = "";
		String photo = "";
		// Stays 0 if the phone row or raw contact can't be read; the email and photo queries still
		// run, using id 0.
		long contactId = 0;
		
		Cursor dataCursor = null;
		Cursor cursor = null;
		Cursor idCursor = null;
		// Get the URI and query the content provider for the phone number
		try {
	        // A null data intent throws here, and the catch leaves every field empty, so the pick
	        // ends in onError.
	        Uri contactUri = data.getData();
	        
	        dataCursor = contentResolver.query(contactUri, new String[] {ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER}, 
		    		null, null, null);
		
	        // If the cursor returned is valid, get the phone number
	        if (dataCursor != null && dataCursor.moveToFirst()) {
	        	name = dataCursor.getString(1);
	            phone = dataCursor.getString(2);
	            
	            //other details in raw_contacts
	            Uri rawContactUri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, dataCursor.getLong(0));
	            // The raw contact row is read only to get the aggregate contact id that the email
	            // and photo queries key on.
	            idCursor = contentResolver.query(rawContactUri, new String[]{ContactsContract.Data.CONTACT_ID}, null, null, null);
	            if(idCursor != null && idCursor.moveToFirst()) {
	            	contactId = idCursor.getLong(0);
	            }	            
	        }
		} catch(Exception e) {
			
		} finally {
			if(dataCursor != null && !dataCursor.isClosed()) {
				dataCursor.close();
			}
			if(idCursor != null && !idCursor.isClosed()) {
				idCursor.close();
			}
		}
       		
		// Selects Data rows of the email mime type for this contact; only the first row returned
		// is used.
		final String EMAIL_SELECTION = ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=? AND " 
				+ ContactsContract.Data.MIMETYPE + "=?";
		
		try {
			cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, new String[] {ContactsContract.CommonDataKinds.Email.DATA1}, 
					EMAIL_SELECTION, new String[] {String.valueOf(contactId), ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE}, null);
			
			if(cursor != null && cursor.moveToFirst()) {
				email = cursor.getString(0);
			}
		} catch(Exception e) {
			
		} finally {
			if(cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
				
		try {
			Uri contact = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
			
			cursor = contentResolver.query(contact, new String[] {ContactsContract.Contacts.PHOTO_URI}, null, null, null);
			if(cursor != null && cursor.moveToFirst()) {
				Uri photoUri = Uri.parse(cursor.getString(0));
				
				InputStream photoStream = contentResolver.openInputStream(photoUri);
				Bitmap photoBmp = BitmapFactory.decodeStream(photoStream);
				photoStream.close();
				if(photoBmp != null) {
					// The photo is re-encoded as PNG into one fixed file under external storage,
					// so each pick overwrites the previous avatar.
					String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/medmtemp";
					File fsPath = new File(path);
					if(!fsPath.exists()) {
						fsPath.mkdirs();
					}	
					final String filename = "avatar.png";
		            File file = new File(path + "/" + filename);
		            FileOutputStream fileOutputStream = new FileOutputStream(file);
		            // photo gets the path only when compress reports success, so a failed write
		            // leaves it empty.
		            if(photoBmp.compress(Bitmap.CompressFormat.PNG, 85, fileOutputStream)) {
		            	photo = path + "/" + filename;
		            }
		            try {
		                fileOutputStream.flush();
		                fileOutputStream.close();
		            } catch (Exception e) {}
				}
			}
		} catch(Exception e) {
			
		} finally {
			if(cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
				
		// Any one non-empty field is enough: a name with no phone, email or photo still reaches
		// onContact, with the other values empty or null.
		if((name != null && !name.equals("")) || (phone != null && !phone.equals("")) || 
			(email != null && !email.equals("")) || (photo != null && !photo.equals("")) ) {
			onContact(name, phone, email, photo);
		} else {
			onError();
		}
	}
	
	private static native void onContact(String name, String phone, String email, String photo);
	private static native void onError();
}
