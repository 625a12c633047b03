/*
 * Signs in with a user name and password, fetches a text listing from a fixed base URL, downloads
 * each listed file in turn to external storage, then hands any downloaded APKs one by one to the
 * system installer. A click on the button starts DownloadFilelist. Its onPostExecute splits the
 * listing into files and starts the first DownloadFile. Each DownloadFile's onPostExecute
 * overwrites its entry with a status word, advances fileIndex and starts the next task, so only
 * one download runs at a time. After the last entry, installFiles and onActivityResult step
 * through toBeInstalled, deleting each APK once the installer returns.
 */
package com.beltelor.mapsdownloader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;

public class Main extends Activity {

	/**
	 * Log tag passed to every Log call in this activity.
	 */
	public static final String TAG = "Example.MapsDownloader";

    /**
     * Created when the activity is constructed, so it is bound to the main thread's looper;
     * runnables posted from background tasks run there.
     */
    private Handler handler = new Handler();
    private EditText editUser, editPwd;
    private Button button;
    private LinearLayout loginLayout;
    private ProgressBar progress;


    /** Base URL, should point to directory with slash at the end. */
    private static final String BaseUrl = "http://downloads.example/ANDROID_DOWNLOAD/";
    
    /**
     * Captured at click time and read by both background tasks to build the Basic authorization
     * header.
     */
    private String user = "", pwd = "";
    
    /** List of files to be downloaded. */
    public String[] files;
    
    /** Used to display the download status. */
    private TextView textViewStatus;
    
    /** Index of the file currently being downloaded. */
    public int fileIndex;

	/**
	 * Absolute paths of downloaded APKs from INSTALL: lines, filled in DownloadFile.onPostExecute
	 * and cleared before each new run.
	 */
	private ArrayList<String> toBeInstalled = new ArrayList<String>();
	
    /** Index of the next downloaded APK file to install. */
    private int toBeInstalledIndex;

	/* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        textViewStatus = findViewById(R.id.textViewStatus);
        button = findViewById(R.id.button1);
        // Stays disabled until both text fields hold at least one character.
        button.setEnabled(false);
        
        progress = findViewById(R.id.progressBar1);
        loginLayout = findViewById(R.id.linearLayoutLogin);
        
        editUser = findViewById(R.id.editTextUser);
        editUser.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Runs only on an editor action such as the keyboard's Done or Next key, not on
				// each keystroke. Returning false lets the default handling of that action
				// proceed.
				button.setEnabled(editUser.getText().length() > 0 && editPwd.getText().length() > 0);
				return false;
			}
		});
        
        editPwd = findViewById(R.id.editTextPwd);
        editPwd.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				button.setEnabled(editUser.getText().length() > 0 && editPwd.getText().length() > 0);
				return false;
			}
		});
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Downloads the file listing.
     */
    public void onDownloadClick(View buttonClicked) {
    	// Disabling the button and hiding the form stops a second run from starting. The
    	// empty-listing branch or either alert dialog brings them back.
    	button.setEnabled(false);

    	user = editUser.getText().toString();
    	pwd = editPwd.getText().toString();
    	
    	loginLayout.setVisibility(View.GONE);

        // The name is appended to BaseUrl, so the listing is fetched from the base directory
        // itself.
        new DownloadFilelist().execute("DOWNLOAD.TXT");
    }

    /**
     * Installs next APK file.
     */
    private void installFiles() {
    	// Precondition: toBeInstalledIndex < toBeInstalled.size(). Request code 1 is the value
    	// onActivityResult matches on.
    	String filename = toBeInstalled.get(toBeInstalledIndex);
    	Intent intent = new Intent(Intent.ACTION_VIEW);
    	intent.setDataAndType(Uri.fromFile(new File(filename)), "application/vnd.android.package-archive");
    	startActivityForResult(intent, 1);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Any result for request code 1, installed or cancelled alike, deletes that APK and
    	// advances the index.
    	if(requestCode == 1) {
        	final File apkFile = new File(toBeInstalled.get(toBeInstalledIndex));
        	try {
        		apkFile.delete();
        	} catch(Exception e) {
        		Log.e(TAG, "Can't remove application", e);
        	}
        	toBeInstalledIndex++;
        	if(toBeInstalledIndex < toBeInstalled.size()) {
	    		// Posting defers the next installer launch until this callback has returned.
	    		handler.post(new Runnable() {
	    			@Override
	    			public void run() {
	                	installFiles();
	    			}
	    		});
        	}
    	}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
     * Request the list of files to be downloaded.
     */
    private class DownloadFilelist extends AsyncTask<String, Integer, String> {

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if(result != null) {
                // The HTTP status code is never checked, so a body starting with this HTML text is
                // the only sign of a failed login.
                if(result.startsWith("<strong>You are not authorized to access this resource.")) {
                	showAccessDeniedAlert();
                } else {
                	// One entry per line. String.split drops trailing empty strings, so "a;b\n\nc"
                	// gives ["a;b", "", "c"], and the empty middle entry later becomes SKIPPED. An
                	// empty body gives [""], length 1.
                	files = result.split("\n");
                	Log.i(TAG, "Files: " + files.length);
                	textViewStatus.setText(String.format(getString(R.string.files_to_download), files.length));
                	
                	fileIndex = 0;
        	    	toBeInstalled.clear();
                	
                	new DownloadFile().execute();
                }
            } else {
            	// Null reaches here only when doInBackground caught a protocol or I/O exception.
            	files = null;
            	button.setEnabled(true);
            	textViewStatus.setText(getString(R.string.no_files_to_download));
            }
        }

        protected String doInBackground(String... aurl) {
            HttpClient client = new DefaultHttpClient();
            HttpGet get = new HttpGet(BaseUrl + aurl[0]);
        	// Builds a non-proxy Basic Authorization header from the credentials encoded as UTF-8.
        	Header auth = BasicScheme.authenticate(new UsernamePasswordCredentials(user, pwd), "UTF-8", false);
            get.addHeader(auth);
            get.addHeader("Cache-Control", "no-cache");
            get.addHeader("Cache-Control", "no-store");

            try {
                HttpResponse response = client.execute(get);
                HttpEntity entity = response.getEntity();

                // The buffer size is the content length when that exceeds 1024, otherwise 1024.
                // This includes the -1 returned when the length is unknown.
                byte[] b = new byte[Math.max((int) entity.getContentLength(), 1024)];
                BufferedInputStream bis = new BufferedInputStream(entity.getContent());
                // When the length is unknown this is -1, which offset never equals, so only end of
                // stream stops the loop. With length 3000 the loop stops at offset 3000; with an
                // unknown length the 1024 buffer doubles to 2048 once full.
                int btargetsize = (int)entity.getContentLength();
                int bytesread = 0;
                int offset = 0;
                // Keep reading until the whole content has arrived or the stream ends;
                // without a length (-1, as when chunked) the buffer grows as the data comes
                do {
                    if (offset == b.length) {
                        b = Arrays.copyOf(b, b.length * 2);
                    }
                    bytesread = bis.read(b, offset, b.length - offset);
                    // Clamping stops the -1 returned at end of stream from moving offset
                    // backwards.
                    offset += Math.max(bytesread, 0);
                } while ( offset != btargetsize && bytesread != -1);

                // Decoded with the platform default charset.
                String sData = new String(b, 0, offset);
                Log.i(TAG, "Data: " + sData);
                return sData;
            } catch (ClientProtocolException e) {
            	Log.e(TAG, "Protocol Exception", e);
            } catch (IOException e) {
                Log.e(TAG, "I/O Exception", e);
            }

            return null;
        }
    }

    /**
     * Downloads files from the list.
     */
    private class DownloadFile extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... aurl) {
        	int count;
        	if(fileIndex >= files.length) {
        		return null;
        	}
            String sUrl = files[fileIndex];
            // Blank lines yield SKIPPED, which the final count does not treat as a failure.
            if(TextUtils.isEmpty(sUrl.trim())) {
            	return "SKIPPED";
            }
            String[] filePair;
			// For "INSTALL:apps/x.apk" the pair is ["apps/x.apk", "/x.apk"]. The remote path
			// follows the first colon, and the local name runs from the last slash, slash
			// included.
			if(sUrl.startsWith("INSTALL:")) {
            	filePair = new String[] {
        			sUrl.substring(sUrl.indexOf(':') + 1),
        			sUrl.substring(sUrl.lastIndexOf('/'))
        		};
            } else {
            	// Other lines are "remote;local", e.g. "maps/a.map;/Maps/a.map".
            	filePair = sUrl.split(";");
            }
            if(filePair.length < 2) {
            	// A line holding both '<' and '>' is taken as a sign that an HTML page came back
            	// instead of a listing.
            	if(sUrl.indexOf('<') > -1 && sUrl.indexOf('>') > -1) {
            		// Dialogs must be shown on the UI thread
            		handler.post(new Runnable() {
            			@Override
            			public void run() {
            				showUnknownSiteErrorAlert();
            			}
            		});
            	}
            	Log.w(TAG, "filePair mismatch: " + sUrl);
            	// Null becomes FAILED in onPostExecute.
            	return null;
            }
            URL url;
            HttpURLConnection conn;
            try {
                url = new URL(BaseUrl + filePair[0]);
				conn = (HttpURLConnection) url.openConnection();
				conn.setUseCaches(false);
				String userpass = user + ":" + pwd;
				// NO_WRAP keeps a line break out of the header value. The bytes of "user:pwd" use
				// the default charset.
				String basicAuth = "basic " + Base64.encodeToString(userpass.getBytes(), Base64.NO_WRAP);
				conn.setRequestProperty("Authorization", basicAuth);
		        conn.connect();
			} catch (MalformedURLException e) {
				Log.e(TAG, "Malformed URL", e);
				return null;
			} catch (IOException e) {
				Log.e(TAG, "I/O Exception", e);
				return null;
			}
            // Is -1 when the server sends no length, and the progress bar max is then -1 too.
            final int fileLength = conn.getContentLength();
            handler.post(new Runnable() {
            	@Override
            	public void run() {
                    progress.setMax(fileLength);
                    progress.setVisibility(View.VISIBLE);
    				Log.i(TAG, filePair[1]);
            		File outputFile = new File(filePair[1]);
            		String filename = outputFile.getName();
            		// Any name containing ".apk" is shown as the generic application label instead
            		// of the file name.
            		if(filename.indexOf(".apk") > -1) {
            			filename = getString(R.string.application);
            		}
            		// fileIndex is read when the runnable runs on the UI thread; adding 1 gives a
            		// 1-based position such as "2 of 5".
            		textViewStatus.setText(String.format(getString(R.string.downloading), filename, fileIndex + 1, files.length));
            	}
            });
			File outFile = new File(Environment.getExternalStorageDirectory(), filePair[1]);
			if(outFile.exists()) {
				// An existing file whose length matches the server's is taken as already
				// downloaded. An unknown length (-1) never matches, because File.length is never
				// negative.
				if(outFile.length() == fileLength) {
					conn.disconnect();
					return "SKIPPED";
				}
			}

			InputStream input;
			OutputStream output;
			try {
				// filePair[1] is appended directly to the storage path, so it must begin with '/'.
				// INSTALL: names always do, because they keep the slash.
				File file = new File(Environment.getExternalStorageDirectory() + filePair[1]);
				// The parent directory is the path cut at its last '/', and mkdirs creates every
				// missing level.
				File path = new File(file.getAbsolutePath().substring(
						0, file.getAbsolutePath().lastIndexOf("/")));
				if (!path.exists()) {
					path.mkdirs();
				}
				input = new BufferedInputStream(conn.getInputStream());
				output = new FileOutputStream(file.getAbsoluteFile());
			} catch (FileNotFoundException e) {
				Log.e(TAG, "File not found", e);
				return null;
			} catch (IOException e) {
				Log.e(TAG, "I/O Exception", e);
				return null;
			}
            byte data[] = new byte[1024];
            long total = 0;
            try {
				while ((count = input.read(data)) != -1) {
				    total += count;
				    // Reports the bytes copied so far, which the UI compares against the max set
				    // from fileLength.
				    publishProgress((int) total);
				    output.write(data, 0, count);
				}
	            output.flush();
	            output.close();
	            input.close();
            } catch (IOException e) {
				Log.e(TAG, "I/O Exception", e);
				try {
					output.close();
					input.close();
				} catch (IOException e2) {
					Log.e(TAG, "I/O Exception", e2);
				}
				conn.disconnect();
				return null;
			}
            // OK, SKIPPED and null are the three results onPostExecute records.
            return "OK";
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The INSTALL: prefix must be checked before the entry is overwritten below. The path
            // repeats the one built for the download, and it is queued whatever the result, so an
            // APK skipped as already present is still offered for install.
            if(files[fileIndex].startsWith("INSTALL:")) {
                String filepath = Environment.getExternalStorageDirectory().getAbsolutePath() + files[fileIndex].substring(files[fileIndex].lastIndexOf('/'));
                if(filepath.endsWith(".apk")) {
                	toBeInstalled.add(filepath);
                }
            }
			// Status words replace the listing lines; the completion count looks only for FAILED.
			files[fileIndex] = result == null ? "FAILED" : result;
			fileIndex++;
    		progress.setVisibility(View.INVISIBLE);
    		// All entries are done; report the count of failures, then start installing if any APK
    		// was queued.
    		if(fileIndex >= files.length) {
    			int failed = 0;
    			for(String oneFile : files) {
    				if(oneFile.equals("FAILED")) {
    					failed++;
    				}
    			}
    			if(failed > 0) {
    	        	textViewStatus.setText(String.format(getString(R.string.finished_with_errors), failed));
    			} else {
    	            textViewStatus.setText(getString(R.string.finished_successfully));
    			}
    			if(toBeInstalled.size() > 0) {
    				toBeInstalledIndex = 0;
    				installFiles();
    			}
    		} else {
    			// Chaining the next task from here keeps downloads strictly sequential.
    			new DownloadFile().execute();
    		}
        }

        protected void onPreExecute() {
            super.onPreExecute();
            // Resets the bar before each file, since the same ProgressBar is reused.
            progress.setProgress(0);
        }

        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // The parameter shadows the field, hence Main.this.progress below. This method already
            // runs on the UI thread; posting only delays the update.
            final int value = progress[0];
    		handler.post(new Runnable() {
    			@Override
    			public void run() {
                    Main.this.progress.setProgress(value);
    			}
    		});
        }

    }

    /**
     * Dismissing the dialog restores the login form and button so the user can try again.
     */
    public void showAccessDeniedAlert() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setIcon(android.R.drawable.ic_dialog_info);
        alertDialog.setTitle(getString(R.string.app_name));
        alertDialog.setMessage(getString(R.string.access_denied));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string._OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                button.setEnabled(true);
            	loginLayout.setVisibility(View.VISIBLE);
            }
        });
        alertDialog.show();
    }

    /**
     * Shown, via the handler, when a listing line looks like HTML. OK restores the form the same
     * way as the access-denied dialog.
     */
    public void showUnknownSiteErrorAlert() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setIcon(android.R.drawable.ic_dialog_info);
        alertDialog.setTitle(getString(R.string.app_name));
        alertDialog.setMessage(getString(R.string.unknown_site_error));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string._OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                button.setEnabled(true);
            	loginLayout.setVisibility(View.VISIBLE);
            }
        });
        alertDialog.show();
    }

}
