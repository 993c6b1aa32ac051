/*
 * Lets the user pick a Facebook photo in three steps (friends, then albums, then photos) and
 * returns the chosen full-size image as a local file path. After login, each Graph request goes
 * through an AsyncFacebookRunner with this activity as listener. onComplete parses the reply
 * according to mode, which onItemClick and onBackPressed switch along with the visible list or
 * grid. In photo mode a background thread fetches thumbnails into the temp folder one by one, and
 * the grid redraws as each one arrives; stopThread and threadStoped coordinate stopping that
 * thread. Tapping a photo downloads its source image on another thread and finishes with RESULT_OK
 * and the path under KEY_FILE_NAME.
 */
package com.calroren.deformer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FbLoad extends Activity implements AsyncFacebookRunner.RequestListener, AdapterView.OnItemClickListener  {

	/**
	 * Intent extra key for the saved image path that is sent back with RESULT_OK.
	 */
	public static final String KEY_FILE_NAME = "KeyFileNmae";
	/**
	 * Intent extra key that onCreate reads for the requested screen orientation.
	 */
	public static final String KEY_ORIENTATION = "KeyOrientation";

	/**
	 * Values of mode; each names the level whose Graph reply onComplete expects next.
	 */
	static final int MODE_FRIENDS = 0;	
	static final int MODE_ALBUMS = 1;	
	static final int MODE_PHOTOS = 2;	

	/**
	 * One SDK object shared by the login flow and every request runner.
	 */
	Facebook facebook = new Facebook(StartActivity.faceBookID);
	/**
	 * Holds access_token and access_expires between runs, so a still-valid session skips the login
	 * dialog.
	 */
	private SharedPreferences mPrefs;

	/**
	 * Shown before each request or download and dismissed by the matching callback or handler.
	 */
	ProgressDialog progressFb;

	ListView listView;
	GridView galleryView;
	TextView caption;
	private ArrayAdapter<AlbumFriendItem> albumArrayAdapter;
	/**
	 * Kept so onBackPressed can put the friend list back without a new request.
	 */
	private ArrayAdapter<AlbumFriendItem> friendArrayAdapter;
	PhotosAdapter photosAdapter;

	/**
	 * Decides how onComplete parses each Graph response, so it has to be set before the next
	 * request returns.
	 */
	private int mode;
	/**
	 * Set on the UI thread to ask the thumbnail thread to quit before its next item; volatile
	 * because two threads share it.
	 */
	private volatile boolean stopThread;
	/**
	 * True while no thumbnail thread is inside its loop; stoploadicons waits on it.
	 */
	private volatile boolean threadStoped = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The default, SCREEN_ORIENTATION_BEHIND, takes the orientation of the activity beneath
		// this one.
		setRequestedOrientation(getIntent().getIntExtra(KEY_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_BEHIND));
		setContentView(R.layout.fbload);

	    mPrefs = getSharedPreferences("com.zenvetec.fb", MODE_PRIVATE);

		listView = findViewById(R.id.albums);
		listView.setOnItemClickListener(this);
		
		galleryView = findViewById(R.id.photos);
		galleryView.setOnItemClickListener(this);
		
		caption = findViewById(R.id.caption);

		// Starts at the friend level before login completes, so the first reply is parsed as a
		// friend list.
		setMode(MODE_FRIENDS);
		
		authorize();
	}
	
	/**
	 * Records the level and shows the list for friends and albums or the grid for photos, with the
	 * matching caption; any other value changes only mode.
	 */
	private void setMode(int m) {
		mode = m;
		switch(mode) {
		case MODE_FRIENDS:
			listView.setVisibility(View.VISIBLE);
			galleryView.setVisibility(View.INVISIBLE);
			caption.setText(getString(R.string.select_friend));
			break;
		case MODE_ALBUMS:
			listView.setVisibility(View.VISIBLE);
			galleryView.setVisibility(View.INVISIBLE);
			caption.setText(getString(R.string.select_album));
			break;
		case MODE_PHOTOS:
			listView.setVisibility(View.INVISIBLE);
			galleryView.setVisibility(View.VISIBLE);
			caption.setText(getString(R.string.select_photo));
			break;
		}
	}
	
	/**
	 * Steps up one level; at the friend level it closes with RESULT_CANCELED.
	 */
	@Override
	public void onBackPressed() {
		if(mode == MODE_FRIENDS) {
			setResult(RESULT_CANCELED, null);
			finish();
		} else if(mode == MODE_ALBUMS) {
			listView.setAdapter(friendArrayAdapter);			
			listView.setEnabled(true);
			setMode(MODE_FRIENDS);
		} else {
			// Waits for the thumbnail thread to leave before the grid is hidden.
			stoploadicons();
			listView.setVisibility(View.VISIBLE);
			// The list still holds the album adapter, so nothing is reloaded.
			setMode(MODE_ALBUMS);
		}
	}
	
	/**
	 * Restores the saved token and expiry; if the SDK still sees a valid session, it goes straight
	 * to the friend list, otherwise it opens the login dialog for the listed permissions.
	 */
	void authorize() {
		String access_token = mPrefs.getString("access_token", null);
		long expires = mPrefs.getLong("access_expires", 0);

		if (access_token != null) {
			facebook.setAccessToken(access_token);
		}
		if (expires != 0) {
			facebook.setAccessExpires(expires);
		}
        if (!facebook.isSessionValid()) {
            facebook.authorize(this, 
            		new String[] { "user_photos,friends_photos,publish_checkins,publish_actions,publish_stream" },
            		new Facebook.DialogListener() {
                @Override
                public void onComplete(Bundle values) {
                	  // Saves the new token so the next launch can skip login, then loads friends.
                	  SharedPreferences.Editor editor = mPrefs.edit();
        			  editor.putString("access_token", facebook.getAccessToken());
        			  editor.putLong("access_expires", facebook.getAccessExpires());
        			  editor.commit();
        			  getFriends();
                }

                @Override
                public void onFacebookError(FacebookError error) {
                	// Any login failure ends the activity through the error dialog.
                	fbError(error.getMessage());
                }
                
                @Override
                public void onError(DialogError e) {
                	fbError(e.getMessage());
                }

                @Override
                public void onCancel() {
                	setResult(RESULT_CANCELED, null);
                	finish();
                }
            });
        } else {
        	getFriends();
        }
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Passes the login activity's result to the SDK so that the listener given to authorize is
	    // called.
	    facebook.authorizeCallback(requestCode, resultCode, data);
	}
	
	/**
	 * Shows the message after the fb_error text in a dialog that can't be cancelled; its OK button
	 * ends the activity with RESULT_CANCELED.
	 */
	private void fbError(String error) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String msg = getString(R.string.fb_error) + error;
		String strYes = getString(R.string.ok);
		builder.setMessage(msg)
	       .setCancelable(false)
	       .setPositiveButton(strYes, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	        	   setResult(RESULT_CANCELED, null);
	        	   finish();
	           }
	       });
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Requests the friend list; the reply is parsed in onComplete while mode is still
	 * MODE_FRIENDS.
	 */
	private void getFriends() {
	    progressFb = ProgressDialog.show(this, "", getString(R.string.please_wait), true);
		Bundle params = new Bundle();
		params.putString("metadata", "1");
		AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(facebook);
		mAsyncRunner.request("me/friends", params, this);
	}
	
    @Override
    public void onComplete(String response, Object state) {
    	// Dismissed first, so every reply, even one that can't be parsed, clears the spinner.
    	progressFb.dismiss();
    	
    	if(mode == MODE_FRIENDS) {
			try {
		        JSONObject rootObj = new JSONObject(response);
		        JSONArray itemList = rootObj.getJSONArray("data");
		        
		        int albumCount = itemList.length();
	        	ArrayList<AlbumFriendItem> albums = new ArrayList<AlbumFriendItem>();
	        	
	        	// The user's own row uses the id "me", so choosing it requests me/albums.
	        	albums.add(new AlbumFriendItem("me", getString(R.string.my_photos), ""));
	        	
		        for(int albumIndex = 0; albumIndex < albumCount; albumIndex++) {
		        	JSONObject album = itemList.getJSONObject(albumIndex);
		        	
		        	// description is optional and falls back to empty, but a missing id or name
		        	// throws, and the outer catch then drops the whole list.
		        	String description = "";
		        	try {
		        		description = album.getString("description"); 
		        	} catch(JSONException e) {}
		        	
		        	albums.add(new AlbumFriendItem(album.getString("id"), 
		        				album.getString("name"), description));
		        }
		        
		        // This is always true because of the "me" row.
		        if(albums.size() > 0) {
		        	friendArrayAdapter = new ArrayAdapter<AlbumFriendItem>(
		        			getApplicationContext(), R.layout.fb_album_item, albums);
			        
			        // The adapter is attached through runOnUiThread because views may only be
			        // changed on the UI thread.
			        runOnUiThread(new Runnable() {
						public void run() {
							if(friendArrayAdapter == null || friendArrayAdapter.isEmpty()) {
								ArrayList<String> albums = new ArrayList<String>();
								albums.add(getString(R.string.no_album));
								ArrayAdapter<String> ad = new ArrayAdapter<String>(
										getApplicationContext(),
										android.R.layout.simple_list_item_1,
										albums);
								listView.setAdapter(ad);
								listView.setEnabled(false);
							} else {
								listView.setAdapter(friendArrayAdapter);
								listView.setEnabled(true);
							}
						}
					});
		        }
			} catch (JSONException e) {
			}
    	} else if(mode == MODE_ALBUMS) {
			try {
		        JSONObject rootObj = new JSONObject(response);
		        JSONArray itemList = rootObj.getJSONArray("data");
		        
		        int albumCount = itemList.length();
	        	ArrayList<AlbumFriendItem> albums = new ArrayList<AlbumFriendItem>();

		        for(int albumIndex = 0; albumIndex < albumCount; albumIndex++) {
		        	JSONObject album = itemList.getJSONObject(albumIndex);
		        	
		        	String description = "";
		        	try {
		        		description = album.getString("description"); 
		        	} catch(JSONException e) {}
		        	
		        	albums.add(new AlbumFriendItem(album.getString("id"), 
		        				album.getString("name"), description));
		        }
		        
	        	albumArrayAdapter = new ArrayAdapter<AlbumFriendItem>(
	        			getApplicationContext(), R.layout.fb_album_item, albums);
		        
		        runOnUiThread(new Runnable() {
					public void run() {
						// A user with no albums gets one disabled no_album row, so no click can
						// cast a String row to AlbumFriendItem.
						if(albumArrayAdapter == null || albumArrayAdapter.isEmpty()) {
							ArrayList<String> albums = new ArrayList<String>();
							albums.add(getString(R.string.no_album));
							ArrayAdapter<String> ad = new ArrayAdapter<String>(
									getApplicationContext(),
									android.R.layout.simple_list_item_1,
									albums);
							listView.setAdapter(ad);
							listView.setEnabled(false);
						} else {
							listView.setAdapter(albumArrayAdapter);
							listView.setEnabled(true);
						}
					}
				});
			} catch (JSONException e) {
			}
    	} else {
			// Each photo needs picture, source and icon; one missing key makes the catch skip the
			// whole reply, leaving the adapter and loader as they were.
			try {
		        JSONObject rootObj = new JSONObject(response);
		        JSONArray itemList = rootObj.getJSONArray("data");
		        
		        int count = itemList.length();
	        	ArrayList<PhotoItem> photos = new ArrayList<PhotoItem>();

		        for(int i = 0; i < count; i++) {
		        	JSONObject photo = itemList.getJSONObject(i);
		        	String picture = photo.getString("picture");
		        	String source = photo.getString("source");
		        	String icon = photo.getString("icon");
		        	
		        	photos.add(new PhotoItem(picture, source, icon));
		        }
		        
	        	photosAdapter = new PhotosAdapter(getApplicationContext(), photos);
		        
		        runOnUiThread(new Runnable() {
					public void run() {
						if(photosAdapter != null)
							galleryView.setAdapter(photosAdapter);
						// Started after the adapter is set, because the loader reads its items
						// through galleryView.
						startloadicons();
					}
				});
			} catch (JSONException e) {
			}
			listView.setVisibility(View.INVISIBLE);
		    galleryView.setVisibility(View.VISIBLE);
    	}
   }

	/**
	 * Transport and API failures only clear the spinner; whatever level is on screen stays.
	 */
	@Override
	public void onIOException(IOException e, Object state) {
	    progressFb.dismiss();
	}

	@Override
	public void onFileNotFoundException(FileNotFoundException e, Object state) {
	    progressFb.dismiss();
	}
	
	@Override
	public void onMalformedURLException(MalformedURLException e, Object state) {
	    progressFb.dismiss();
	}
	
	@Override
	public void onFacebookError(FacebookError e, Object state) {
	    progressFb.dismiss();
	}
	
   /**
    * Row for a friend or an album; toString returns the name, which ArrayAdapter shows as the row
    * text.
    */
   class AlbumFriendItem {
	   public String id;
	   public String name;
	   public String description;
	   
	   public AlbumFriendItem(String id, String name, String description) {
		   this.id = id;
		   this.name = name;
		   this.description = description;
	   }

	   @Override
	   public String toString() {
		   return name;
	   }
	}
   
   /**
    * Grid adapter over PhotoItem; the loader thread fills localPath, and notifyDataSetChanged
    * makes getView decode it.
    */
   public class PhotosAdapter extends BaseAdapter {
       private Context context;
       private ArrayList<PhotoItem> photos;
       
       public PhotosAdapter(Context context, ArrayList<PhotoItem> photos) {
           this.context = context;
           this.photos = photos;
       }
       
       void setItem(PhotoItem item, int pos) {
           photos.set(pos, item);
       }

       public int getCount() {
           return photos.size();
       }

       public Object getItem(int position) {
           return photos.get(position);
       }

       public long getItemId(int position) {
           return position;
       }

       public View getView(int position, View convertView, ViewGroup parent) {
           ImageView imageView;
           if (convertView == null) {
               // New cells are 85 by 85 pixels with 8 pixels of padding; recycled views keep these
               // settings.
               imageView = new ImageView(context);
               imageView.setLayoutParams(new AbsListView.LayoutParams(85, 85));
               imageView.setPadding(8, 8, 8, 8);
           } else {
               imageView = (ImageView) convertView;
           }

           String path = photos.get(position).localPath;
           
           // The path is set once the loader has tried the item; a failed download leaves "",
           // which decodeFile can't read, so the cell gets no bitmap.
           if(path != null) {
               imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
	           try {
		            Bitmap bitmap = BitmapFactory.decodeFile(path);
		            imageView.setImageBitmap(bitmap);
	           } catch (Exception ex) {
	           }
           } else {
        	   // Placeholder shown until the thumbnail is on disk.
        	   imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        	   imageView.setImageResource(R.drawable.emptyicon);
           }
           
           return imageView;
       }
   }   

   /**
    * pictureUrl is the thumbnail the loader fetches and sourceUrl the full-size image fetched on
    * tap; localPath stays null until the loader has handled the item.
    */
   public class PhotoItem {
	   String pictureUrl;
	   String sourceUrl;
	   String iconUrl;
	   String localPath;

	   public PhotoItem(String pictureUrl, String sourceUrl, String iconUrl) {
		   this.pictureUrl = pictureUrl;
		   this.sourceUrl = sourceUrl;
		   this.iconUrl = iconUrl;
	   }
   }

    /**
     * Copies the stream in 16 KB chunks to a new Caricature .jpg name from tempManager. Returns
     * null when no name is given, "" when copying fails, and the path otherwise; the caller closes
     * the stream.
     */
    private String writeTmpFile(InputStream is) {
  	   java.io.OutputStream out = null;
  	   String fileName;
  	   try {
       	   fileName = StartActivity.tempManager.getFileName("Caricature", "", ".jpg");
       	   if(fileName == null)
       		   return null;
       	   File file = new File(fileName);
       	   out = new FileOutputStream(file);
  		   
  		   byte data[] = new byte[16384];
  		   int nRead;
  		   while ((nRead = is.read(data, 0, data.length)) != -1) {
  			   out.write(data, 0, nRead);
  		   }
  		   out.close();
  	   } catch (Exception e) { 
  		   try {
  			   if(out != null) out.close();
  		   } catch(IOException e1) {}
  		   return "";
  	   }
  	   
  	   return fileName;
    }	

    /**
     * Caches a URL's contents under tmpPath plus the URL's hashCode, so a URL already on disk is
     * returned without a download; a hashCode of -42, for example, gives tmpPath + "-42". Returns
     * "" on failure.
     */
    private String writeTmpFile(String strUrl) {
 	   java.io.OutputStream out = null;
 	   InputStream is = null;
 	   String fileName = null;
 	   try {
 	       fileName = StartActivity.tempManager.tmpPath + strUrl.hashCode();
 	       File file = new File(fileName);
 	       if(file.exists())
 	    	   return fileName;
 	       URL url = new URL(strUrl);
 	   
      	   is = url.openStream();
      	   out = new FileOutputStream(file);
 		   
 		   byte data[] = new byte[16384];
 		   int nRead;
 		   while ((nRead = is.read(data, 0, data.length)) != -1) {
 			   out.write(data, 0, nRead);
 		   }
 		   is.close();
 		   out.close();
 	   } catch (Exception e) { 
 		   // A part-written file would be taken for a cached one next time.
 		   if(out != null)
 			   new File(fileName).delete();
 		   try {
 			   if(out != null) out.close();
 			   if(is != null) is.close();
 		   } catch(IOException e1) {}
 		   return "";
 	   }
 	   
 	   return fileName;
   }	
    
    private void stoploadicons() {
    	// This asks the thumbnail loader to stop and waits until it has.
    	stopThread = true;
    	// Polls every 100 ms on the calling thread; it returns at once when no loader is running,
    	// because threadStoped is then true.
    	while(threadStoped != true) {
    		try {
    			Thread.currentThread().sleep(100);		
    		} catch(Exception e){}
    	}
    }
    
    /**
     * Starts one background thread that downloads each thumbnail in grid order, sets its localPath
     * and asks the handler to redraw the grid.
     */
    private void startloadicons() {
    	if(photosAdapter == null)
    		return;
    	
    	stopThread = false;
    	// Reset so that an earlier stop request doesn't end the new run, and so that stoploadicons
    	// doesn't wait when there is nothing to load.
    	threadStoped = true;
    	final int l = photosAdapter.getCount();
    	if(l == 0)
    		return;
    	Handler handler;
   		// Created here on the UI thread, so handleMessage runs there and may touch the adapter.
   		handler = new Handler() {
            public void handleMessage(Message msg) {
            	photosAdapter.notifyDataSetChanged();
            }
   		};
    	
 		Thread t = new Thread() {
 			public void run() {
 				// Marked as running only once the thread is alive; stopThread is checked before
 				// each item, so a stop takes effect after the current download.
 				threadStoped = false;
 				for(int i = 0; i < l; i++) {
 					if(stopThread) {
 						threadStoped = true;
 						return;
 					}
 					PhotoItem item = (PhotoItem) galleryView.getItemAtPosition(i);
 					item.localPath = writeTmpFile(item.pictureUrl);
 		            handler.sendEmptyMessage(0);
 				}
 				threadStoped = true;
 			}
 		};
 		t.start();
    }
    
    /**
     * Written by the download thread and read in the handler after that thread posts its message.
     */
    boolean downloadOK = false;
	String strTmpFile;
	
	@Override
	public void onItemClick(AdapterView<?> v, View view, int position, long id) {
		if(v == listView) {
		    // A list tap asks for the chosen friend's albums or the chosen album's photos and
		    // moves one level down; onComplete parses the reply under the new mode.
		    AlbumFriendItem item = (AlbumFriendItem) listView.getItemAtPosition(position);
		    progressFb = ProgressDialog.show(this, "", getString(R.string.please_wait), true);
			Bundle params = new Bundle();
			params.putString("metadata", "1");
			AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(facebook);
		    if(mode == MODE_FRIENDS) {
		    	mAsyncRunner.request(item.id + "/albums", params, this);
		    	setMode(MODE_ALBUMS);
		    } else {
		    	mAsyncRunner.request(item.id + "/photos", params, this);
		    	setMode(MODE_PHOTOS);
		    }
		} else  if(v == galleryView) {
		    // A grid tap downloads the full-size source image on a separate thread.
		    progressFb = ProgressDialog.show(this, "", getString(R.string.please_wait), true);
		    downloadOK = false;
		    PhotoItem item = (PhotoItem) galleryView.getItemAtPosition(position);
		    final Handler handler;
		    // Runs on the UI thread after the download; on success it returns the file path,
		    // otherwise it only removes the spinner.
		    handler = new Handler() {
	            public void handleMessage(Message msg) {
	        	    progressFb.dismiss();
	        	    if(downloadOK) {
	    			    Intent i = new Intent();
	    			    i.putExtra(KEY_FILE_NAME, strTmpFile);
	            	    setResult(RESULT_OK, i);
	            	    finish();
	        	    }
	            }
		    };
		    
	 		Thread t = new Thread() {
	 			public void run() {
	 			    try {
	 			    	URL url = new URL(item.sourceUrl);
	 		      	    InputStream is = url.openStream();
	 		      	    // writeTmpFile returns "" or null on its own failure but doesn't throw, so
	 		      	    // the path it gives decides downloadOK.
	 		      	    strTmpFile = writeTmpFile(is);
	 		      	    is.close();
	        	    	downloadOK = strTmpFile != null && strTmpFile.length() > 0;
	 			    } catch (Exception e) {
	 			    	// the error dialog must be built on the UI thread
	 			    	final String message = e.getMessage();
	 			    	runOnUiThread(new Runnable() {
	 			    		public void run() {
	 			    			fbError(message);
	 			    		}
	 			    	});
	 			    }
			    	// Sent after both success and a caught exception, so the spinner is dismissed
			    	// either way.
			    	handler.sendEmptyMessage(0);
	 			}
	 		};
	 		t.start();
		}
	}
	
}
