/*
 * Writes a bitmap as a quality-75 JPEG into a cache folder under the app's directory on external
 * storage and returns the file. It returns null when storage isn't mounted or writing throws an
 * IOException. The folder is emptied before each write, so it holds only the newest image.
 * SendingMail also uses checkSDCard to decide on its native-mail fallback.
 */
package mst.android.tools;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StoreUtil {

	private static final String LOG_PREFIX = "StoreUtil";

	public static File storeBitmapToSdcard(Bitmap bitmap, Activity activity) {
		if (!checkSDCard()) {
			Log.d(LOG_PREFIX, "Sdcard was not mounted !!");
			return null;
		} else {
			FileOutputStream fileOutputStream = null;
			BufferedOutputStream bufferedStream = null;
			File imageFile = null;

			try {
				// Names have one-second resolution, so two writes in the same second get the same
				// name and the later one overwrites the earlier.
				String format = new SimpleDateFormat("yyyy-MM-dd_HHmmss").format(new Date());
				format = format.concat(".jpg");
				imageFile = createFile(activity, "cache", format);
				// Runs before the new file is created, so every earlier image in the folder is
				// deleted, including one with the same name.
				deleteOldFiles(imageFile.getParentFile());
				if (!imageFile.exists()) {
					Log.d(LOG_PREFIX, " ------------- Create new file");
					// On the first write the folder doesn't exist yet, so its directories are made
					// before the file is created.
					imageFile.getParentFile().mkdirs();
					imageFile.createNewFile();
				}
				fileOutputStream = new FileOutputStream(imageFile);
				bufferedStream = new BufferedOutputStream(fileOutputStream);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 75, bufferedStream);
				bufferedStream.flush();
				bufferedStream.close();
			} catch (IOException e) {
				Log.w(LOG_PREFIX, "Unable to write", e);
				return null;
			} finally {
				if (bufferedStream != null) {
					try {
						bufferedStream.close();
					} catch (IOException e2) {
						Log.w(LOG_PREFIX, "Exception closing file", e2);
					}
				}
			}
			return imageFile;
		}
	}

	/**
	 * True only in the MEDIA_MOUNTED state; read-only or shared storage counts as unavailable.
	 */
	static boolean checkSDCard() {
		String extStorageAvailable = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(extStorageAvailable);
	}

	private static void deleteOldFiles(File dir) {
		if (dir.exists()) {
			File[] files = dir.listFiles();
			for (File file : files) {
				file.delete();
			}
		}
	}

	/**
	 * Builds the path root/Android/data/packageName/classDir/fileName, so classDir "cache" and
	 * fileName "a.jpg" give root/Android/data/packageName/cache/a.jpg; nothing is created on disk.
	 */
	public static File createFile(String packageName, String classDir, String fileName) {
		File root = Environment.getExternalStorageDirectory();
		StringBuilder fileBuilder = new StringBuilder();
		fileBuilder.append("/Android/data/").append(packageName).append("/");
		fileBuilder.append(classDir).append("/").append(fileName);
		return new File(root, fileBuilder.toString());
	}

	/**
	 * Uses the activity's package name as the packageName folder.
	 */
	public static File createFile(Activity activity, String classDir, String fileName) {
		return createFile(activity.getPackageName(), classDir, fileName);
	}
}
