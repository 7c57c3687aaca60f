/*
 * Handles an upload intent by using its integer code to decide whether to get a fresh one-shot
 * device location before the HTTP request, alongside it, or not at all. handleIntent stores code,
 * content and callbackId as shared state. startLocation then runs LocationCallback, which goes
 * through handleLocation or fallbackLocation to cache coordinates and possibly call startRequest.
 * startRequest builds the request from code and content and attaches the zip that zipImages
 * produces for the image-bearing codes. UploadCallback passes success to handleResponse, reports
 * failure as event 101, then deletes the attached zip, while the getters hand code, callbackId and
 * the collected geo JSON back to the base handler.
 */
package com.solsazo.icity.upload;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.provider.MediaStore;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.solsazo.icity.context.ICityApp;
import com.solsazo.icity.http.HttpObj;
import com.solsazo.icity.http.HttpRequest;
import com.solsazo.icity.http.HttpResultHandler;
import com.solsazo.icity.http.HttpTypes;
import com.solsazo.icity.utils.AndroidUtils;
import com.solsazo.icity.utils.BitmapUtils;
import com.solsazo.icity.utils.ConfigPrefs;
import com.solsazo.icity.utils.RequestBuilder;
import com.solsazo.icity.utils.StringUtils;
import com.solsazo.icity.utils.UriUtils;
import com.solsazo.icity.utils.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationUploader extends BaseApiHandler {

	/**
	 * Reused across requests: created lazily in startRequest and cleared by UploadCallback when a
	 * Waiting state is reported, so the next startRequest builds a new one.
	 */
	private HttpRequest requestQueue = null;
	/**
	 * -1 means the intent carried no code, and handleIntent then returns before locating or
	 * sending.
	 */
	private int code = -1;
	/**
	 * When true, a finished location attempt, successful or not, triggers the upload. When false,
	 * the location result only refreshes the cache and handleIntent sends the request itself.
	 */
	private boolean forceLocate;
	private String content;
	private String callbackId;
	/**
	 * Set only on the code 197 path, from the geo object built in handleLocation, and returned by
	 * getGeoJson.
	 */
	private String geoJson = null;


	/**
	 * Returns without sending, and so without any callback, when encodeRequest yields an empty
	 * URL. zipImages runs on every send and returns null when there are no images, which gives a
	 * request without a file.
	 */
	private void startRequest(UploadCallback callback) {
		String requestUrl = encodeRequest(code, content);
		if(StringUtils.isEmpty(requestUrl)) {
			return;
		}

		if(requestQueue == null) {
			requestQueue = new HttpRequest();
		}

		requestQueue.setResultHandler(callback);
		HttpObj obj = RequestBuilder.buildRequest(requestUrl, zipImages());
		// Default 10 s timeout. Codes 2 and 139 get 20 s instead.
		obj.setTimeout(10000);

		if(code==2 || code == 139){
			obj.setTimeout(20000);
		}

		requestQueue.send(obj);
	}

	/**
	 * Replaced on each startLocation call. The listener stops and destroys whichever client this
	 * field holds when it fires.
	 */
	public AMapLocationClient locationClient = null;

	/**
	 * Asks for a single, most recent fix in battery-saving mode with an 8 s network timeout.
	 * Address fields are requested only for codes 80 and 197, the only paths that read the adcode
	 * and place names.
	 */
	private void startLocation() {
		AMapLocationClientOption option = new AMapLocationClientOption();
		option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
		option.setOnceLocation(true);
		option.setOnceLocationLatest(true);

		if (code == 80 || code == 197) {
			option.setNeedAddress(true);
		}

		option.setHttpTimeOut(8000);

		locationClient = new AMapLocationClient(ICityApp.getInstance());
		locationClient.setLocationListener(new LocationCallback());
		locationClient.setLocationOption(option);
		locationClient.startLocation();
	}

	public class LocationCallback implements AMapLocationListener {

		@Override
		public void onLocationChanged(AMapLocation amapLocation) {
			// A null location or any nonzero error code takes the fallback path, so exactly one of
			// the two handlers runs per callback.
			if(amapLocation != null && amapLocation.getErrorCode() == 0) {
				handleLocation(amapLocation);
			} else {
				fallbackLocation();
			}

			// The option asks for one-shot location, so the client is torn down after its single
			// result.
			locationClient.stopLocation();
			locationClient.onDestroy();
		}
	}

	/**
	 * Refreshes the cached coordinates and fix time first, then branches. Codes 80 and 197 need an
	 * adcode, and without one they behave as if location failed.
	 */
	private void handleLocation(AMapLocation amapLocation) {
		// Cache the last known coordinates and the time they were taken
		ConfigPrefs.setString(ICityApp.getInstance(), "C6", Double.valueOf(amapLocation.getLongitude()).toString());
		ConfigPrefs.setString(ICityApp.getInstance(), "C7", Double.valueOf(amapLocation.getLatitude()).toString());
		ConfigPrefs.setString(ICityApp.getInstance(), "C8", String.valueOf(System.currentTimeMillis()));

		if(code == 80 || code == 197) {
			if(StringUtils.isNullOrEmpty(amapLocation.getAdCode())) {
				fallbackLocation();
			} else {
				// Builds {"geo":{lng,lat,poiName,street,adcode,district,city}}. A JSONException is
				// ignored and leaves the object partly filled.
				JSONObject jsonObject = new JSONObject();
				try {
					JSONObject geo = new JSONObject();
					geo.put("lng", amapLocation.getLongitude());
					geo.put("lat", amapLocation.getLatitude());
					geo.put("poiName", amapLocation.getPoiName());
					geo.put("street", amapLocation.getStreet());
					geo.put("adcode", amapLocation.getAdCode());
					geo.put("district", amapLocation.getDistrict());
					geo.put("city", amapLocation.getCity());

					jsonObject.put("geo", geo);
				} catch(JSONException ex) {}

				// Code 80 only returns the geo to the caller as event 100 and never uploads. Code
				// 197 keeps the inner geo object for getGeoJson and then sends the request.
				if(code == 80) {
					dispatchEvent(100, jsonObject.toString());
				} else {
					try {
						geoJson = jsonObject.getJSONObject("geo").toString();
					} catch(JSONException ex) {}
					startRequest(new UploadCallback(true));
				}
			}
		} else {
			// Other codes upload here only when handleIntent found the cached fix missing or too
			// old. Otherwise the request has already been sent.
			if(forceLocate) {
				startRequest(new UploadCallback(true));
			}
		}
	}

	/**
	 * Code 80 still answers with an empty geo object, so its caller always receives event 100. For
	 * other codes, an existing cached longitude gets a new timestamp, so the old coordinates count
	 * as current for the next 30 minutes, and a forced upload goes ahead either way.
	 */
	private void fallbackLocation() {
		if(code == 80) {
			dispatchEvent(100, "{\"geo\":{}}");
		} else {
			if(StringUtils.isNotEmpty(ConfigPrefs.getString(ICityApp.getInstance(), "C6", ""))) {
				ConfigPrefs.setString(ICityApp.getInstance(), "C8", String.valueOf(System.currentTimeMillis()));
			}
			if(forceLocate) {
				startRequest(new UploadCallback(true));
			}
		}
	}

	// Downscales the images referenced by the request content and packs them into one zip file
	private String zipImages() {
		// Returns null when the code carries no images or nothing could be decoded, saved or
		// zipped. Otherwise it returns the absolute path of a new zip in the external cache dir.
		String filePath = null;
		File dir = ICityApp.getInstance().getExternalCacheDir();

		List<String> srcFiles = new ArrayList<String>();


		// Code 25 reads a comma-separated list from the imgs query parameter. The list is
		// URL-decoded twice before splitting, and each entry once more.
		if(code == 25) {
			String votelistString = null;
			try {
				String quelist = StringUtils.parseQuery(content).get("imgs");
				if(!StringUtils.isNullOrEmpty(quelist)) {
					votelistString = StringUtils.urlDecode(StringUtils.urlDecode(quelist));
				}

				if(!StringUtils.isNullOrEmpty(votelistString)) {
					String[] imgs = votelistString.split(",");

					for (String imgString: imgs) {
						String srcFile = null;

						imgString = StringUtils.urlDecode(imgString);

						boolean tmpFile = false;
						srcFile = imgString;
						try {
							// When the URI resolves to a different local path, that path is used
							// and marked tmpFile, which keeps the source file after compression. A
							// failure here leaves the raw string in place.
							String result = UriUtils.getFilePathFromUri(ICityApp.getInstance(), Uri.parse(srcFile));
							if (StringUtils.isNotEmpty(result) && !result.equals(srcFile)) {
								srcFile = result;
								tmpFile = true;
							}
						} catch (Exception ex) {
						}

						// content: URIs are queried for their DATA column. Each returned path is
						// downscaled to about 640x640 and saved as the current millis followed by
						// the original file name, e.g. <millis>IMG_1.jpg.
						if(srcFile.startsWith("content:")) {
							Uri uri = Uri.parse(srcFile);
							String[] colunms = {MediaStore.Images.Media.DATA};
							ContentResolver contentResovler = ICityApp.getInstance().getContentResolver();
							Cursor cursor = contentResovler.query(uri, colunms, null, null, null);
							if(cursor == null) {
								continue;
							}
							while(cursor.moveToNext()) {
								String path = cursor.getString(0);
								Bitmap bmp = BitmapUtils.decodeSampledBitmap(path, 640, 640);
								if(bmp != null) {
									String compressedFile = dir+"/"+System.currentTimeMillis()+path.substring(path.lastIndexOf("/")+1);
									if(BitmapUtils.saveBitmap(bmp, compressedFile)) {
										srcFiles.add(compressedFile);
									}
								}
							}
							cursor.close();
						} else {
							if(srcFile.startsWith("file:")) {
								srcFile = srcFile.substring(7);
							}

							// A trailing query string is cut only when the path as given does not
							// exist, e.g. /sdcard/a.jpg?t=1 becomes /sdcard/a.jpg.
							if(!new File(srcFile).exists()) {
								int queryIndex = srcFile.lastIndexOf("?");
								if(queryIndex >= 0) {
									srcFile = srcFile.substring(0, queryIndex);
								}
							}

							File file = new File(srcFile);
							if(file.exists()) {
								Bitmap bmp = BitmapUtils.decodeSampledBitmap(srcFile, 640, 640);
								if(bmp == null) {
									continue;
								}
								String compressedFile = dir+"/"+System.currentTimeMillis()+srcFile.substring(srcFile.lastIndexOf("/")+1);
								if(BitmapUtils.saveBitmap(bmp, compressedFile)) {
									srcFiles.add(compressedFile);
								}

								// The source file is deleted after compression unless it came from
								// URI resolution.
								if(!tmpFile) {
									file.delete();
								}
							}
						}
					}
				}
			} catch (Exception e) {
				// Any exception ends processing of the remaining entries, but images already
				// compressed are still zipped below.
				e.printStackTrace();
			}

		} else if(code == 132) {
			String votelistString = null;
			try {
				votelistString = StringUtils.urlDecode(content);

				if(!StringUtils.isNullOrEmpty(votelistString)) {
					String[] imgs = votelistString.split(",");

					for (String imgString: imgs) {
						String srcFile = null;

						imgString = StringUtils.urlDecode(imgString);

						boolean tmpFile = false;
						srcFile = imgString;
						try {
							String result = UriUtils.getFilePathFromUri(ICityApp.getInstance(), Uri.parse(srcFile));
							if (StringUtils.isNotEmpty(result) && !result.equals(srcFile)) {
								srcFile = result;
								tmpFile = true;
							}
						} catch (Exception ex) {
						}

						if(srcFile.startsWith("content:")) {
							Uri uri = Uri.parse(srcFile);
							String[] colunms = {MediaStore.Images.Media.DATA};
							ContentResolver resolver = ICityApp.getInstance().getContentResolver();
							Cursor cursor = resolver.query(uri, colunms, null, null, null);
							if(cursor == null) {
								continue;
							}
							while(cursor.moveToNext()) {
								String path = cursor.getString(0);
								Bitmap bmp = BitmapUtils.decodeSampledBitmap(path, 640, 640);
								if(bmp != null) {
									String compressedFile = dir+"/"+System.currentTimeMillis()+path.substring(path.lastIndexOf("/")+1);
									if(BitmapUtils.saveBitmap(bmp, compressedFile)) {
										srcFiles.add(compressedFile);
									}
								}
							}
							cursor.close();
						} else {
							if(srcFile.startsWith("file:")) {
								srcFile = srcFile.substring(7);
							}

							if(!new File(srcFile).exists()) {
								int queryIndex = srcFile.lastIndexOf("?");
								if(queryIndex >= 0) {
									srcFile = srcFile.substring(0, queryIndex);
								}
							}

							File file = new File(srcFile);
							if(file.exists()) {
								Bitmap bmp = BitmapUtils.decodeSampledBitmap(srcFile, 640, 640);
								if(bmp == null) {
									continue;
								}
								String compressedFile = dir+"/"+System.currentTimeMillis()+srcFile.substring(srcFile.lastIndexOf("/")+1);
								if(BitmapUtils.saveBitmap(bmp, compressedFile)) {
									srcFiles.add(compressedFile);
								}

								if(!tmpFile) {
									file.delete();
								}
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else if(code == 417) {
			JSONArray items = null;
			try {
				JSONObject jsonObject = new JSONObject(StringUtils.urlDecode(content));
				items = jsonObject.getJSONArray("items");
			} catch(JSONException ex) {}

			if(items != null && items.length() > 0) {
				for(int i = 0; i < items.length(); i++) {
					String id = null;
					JSONArray imgs = null;
					try {
						JSONObject item = items.getJSONObject(i);
						if(item.has("id")) {
							id = item.getString("id");
						}
						if(item.has("imgs")) {
							imgs = item.getJSONArray("imgs");
						}
					} catch(JSONException ex) {
						continue;
					}

					if(imgs == null || imgs.length() <= 0) {
						continue;
					}

					// At most two images per item
					int filePart = 0;
					// filePart counts entries that reached the decode step, not successful saves.
					// Entries skipped by continue do not count, and a content: URI counts once
					// however many rows it returns.
					for(int j = 0; j < imgs.length(); j++) {
						if(filePart >= 2) {
							break;
						}

						String srcFile = null;
						try {
							srcFile = imgs.getString(j);
						} catch(JSONException ex) {
							continue;
						}

						boolean tmpFile = false;
						try {
							String result = UriUtils.getFilePathFromUri(ICityApp.getInstance(), Uri.parse(srcFile));
							if (StringUtils.isNotEmpty(result) && !result.equals(srcFile)) {
								srcFile = result;
								tmpFile = true;
							}
						} catch (Exception ex) {
						}
						if(srcFile.startsWith("content:")) {
							Uri uri = Uri.parse(srcFile);
							String[] colunms = {MediaStore.Images.Media.DATA};
							ContentResolver resolver = ICityApp.getInstance().getContentResolver();
							Cursor cursor = resolver.query(uri, colunms, null, null, null);
							if(cursor == null) {
								continue;
							}
							while(cursor.moveToNext()) {
								String path = cursor.getString(0);
								Bitmap bmp = BitmapUtils.decodeSampledBitmap(path, 640, 640);
								if(bmp != null) {
									// Compressed names carry the item id as a prefix, e.g.
									// 7_<millis>a.jpg, which ties each image to its item. An item
									// without an id gives a "null_" prefix.
									String compressedFile = dir+"/"+id+"_"+System.currentTimeMillis()+path.substring(path.lastIndexOf("/")+1);
									if(BitmapUtils.saveBitmap(bmp, compressedFile)) {
										srcFiles.add(compressedFile);
									}
								}
							}
							cursor.close();
						} else {
							if(srcFile.startsWith("file:")) {
								srcFile = srcFile.substring(7);
							}

							if(!new File(srcFile).exists()) {
								int queryIndex = srcFile.lastIndexOf("?");
								if(queryIndex >= 0) {
									srcFile = srcFile.substring(0, queryIndex);
								}
							}

							File file = new File(srcFile);
							if(!file.exists()) {
								continue;
							}
							Bitmap bmp = BitmapUtils.decodeSampledBitmap(srcFile, 640, 640);
							if(bmp == null) {
								continue;
							}
							String compressedFile = dir+"/"+id+"_"+System.currentTimeMillis()+srcFile.substring(srcFile.lastIndexOf("/")+1);
							if(BitmapUtils.saveBitmap(bmp, compressedFile)) {
								srcFiles.add(compressedFile);
							}

							if(!tmpFile) {
								file.delete();
							}
						}

						filePart++;
					}
				}
			}
		}

		// The compressed copies are deleted whether or not zipping succeeds. A failed zip is
		// removed and null is returned.
		if(srcFiles.size() > 0) {
			File zipFile = new File(dir, System.currentTimeMillis()+".zip");

			boolean zipped = false;
			try {
				ZipUtils.zipFiles(srcFiles, zipFile);
				zipped = true;
			}catch(IOException ex) {
				zipFile.delete();
			}

			for(String file : srcFiles) {
				new File(file).delete();
			}

			if(zipped) {
				filePath = zipFile.getAbsolutePath();
			} else {
				filePath = null;
			}
		}

		return filePath;
	}


	/**
	 * Result handler for one send: turns the HTTP outcome into a response or a failure event and
	 * cleans up the uploaded zip.
	 */
	class UploadCallback extends HttpResultHandler {

		private boolean resumeAfterLocate;

		public UploadCallback(boolean resumeAfterLocate) {
			this.resumeAfterLocate = resumeAfterLocate;
		}

		@Override
		public void handleMessage(Message msg) {
			// A what of 0 carries a DownloadState. On Waiting the shared queue is cancelled and
			// cleared, so the next startRequest creates a new one.
			switch(msg.what) {
				case 0:
					HttpTypes.DownloadState state = (HttpTypes.DownloadState) msg.obj;
					if(state == HttpTypes.DownloadState.Waiting) {
						if(requestQueue != null) {
							requestQueue.cancel();
							requestQueue = null;
						}
					}
					break;
				default:
					break;
			}
		}

		@Override
		public void onResult(boolean success, String result, HttpObj requestObj) {
			// The base handler's onResult runs before this class dispatches its own outcome.
			super.onResult(success, result, requestObj);

			if(success) {
				handleResponse(result, requestObj);
			} else {
				dispatchEvent(101, null);
			}

			// Deleting the attached zip here removes it after either outcome.
			if(requestObj.getFile() != null) {
				new File(requestObj.getFile()).delete();
			}
		}
	}


	/**
	 * Reads code, content and callbackId from the intent. content and callbackId keep their
	 * previous values when their extras are absent. Codes 1, 80, 197 and 0 involve location, and
	 * all others send the request straight away.
	 */
	@Override
	public void handleIntent(Intent intent) {
		if(intent != null) {
			code = intent.getIntExtra("code", -1);
			if(intent.hasExtra("content")) {
				content = intent.getStringExtra("content");
			}
			if(intent.hasExtra("callbackId")) {
				callbackId = intent.getStringExtra("callbackId");
			}

			if(code == -1) {
				return;
			}

			// For code 0, the push id stored under C12 is appended as ",id" unless the C11 flag is
			// true.
			if(StringUtils.isNotEmpty(content) && code == 0) {
				boolean rs = ConfigPrefs.getBoolean(ICityApp.getInstance(), "C11", false);
				String pushId = ConfigPrefs.getString(ICityApp.getInstance(), "C12", null);
				if(!rs && StringUtils.isNotEmpty(pushId)) {
					content += "," + pushId;
				}
			}

			if(code == 1 || code == 80 || code == 197) {
				if(code == 80) {
					startLocation();
				} else if(code == 197) {
					forceLocate = true;
					startLocation();
				} else {
					forceLocate = false;

					// Re-locate first when the cached location is missing or older than 30 minutes
					String locateTime = ConfigPrefs.getString(ICityApp.getInstance(), "C8", "");
					if(StringUtils.isEmpty(locateTime)) {
						forceLocate = true;
					} else {
						try {
							long locationTime = Long.valueOf(locateTime);
							// Elapsed milliseconds are turned into seconds and compared with 1800.
							// A fix 31 minutes old gives 1860 > 1800 and forces a new location. An
							// unreadable timestamp forces one too.
							if ((System.currentTimeMillis() - locationTime) / 1000 > 30 * 60) {
								forceLocate = true;
							}
						} catch (Exception ex) {
							forceLocate = true;
						}
					}

					// Location always runs for code 1. With a recent cache the upload goes out now
					// on the cached values and the new fix only updates the cache. Otherwise the
					// upload waits for the location callback.
					startLocation();
					if(!forceLocate) {
						startRequest(new UploadCallback(true));
					}
				}

				if(!AndroidUtils.hasStoredJson()) {
					ICityApp.getInstance().initPush();
				}
			} else if(code == 0) {
				// Code 0 waits for a location only when no fix time was ever cached. With any
				// cached time it sends at once, and if that time is over 30 minutes old or
				// unreadable, it refreshes the location without a second upload, because
				// forceLocate is false on that branch.
				String locateTime = ConfigPrefs.getString(ICityApp.getInstance(), "C8", "");
				if(StringUtils.isEmpty(locateTime)) {
					forceLocate = true;
				}

				if(forceLocate) {
					startLocation();
				} else {
					startRequest(new UploadCallback(true));

					try {
						long locationTime = Long.valueOf(locateTime);
						if ((System.currentTimeMillis() - locationTime) / 1000 > 30 * 60) {
							startLocation();
						}
					} catch (Exception ex) {
						startLocation();
					}
				}

				if(!AndroidUtils.hasStoredJson()) {
					ICityApp.getInstance().initPush();
				}
			} else {
				startRequest(new UploadCallback(true));
			}
		}
	}


	@Override
	protected int getActionType() {
		return code;
	}

	@Override
	protected String getCallbackId() {
		return callbackId;
	}

	/**
	 * Null on every path except a successful code 197 location.
	 */
	@Override
	protected String getGeoJson() {
		return geoJson;
	}
}
