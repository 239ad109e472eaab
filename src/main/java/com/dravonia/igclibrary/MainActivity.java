package com.dravonia.igclibrary;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.dravonia.igclibrary.domain.BeaconVO;
import com.dravonia.igclibrary.lang.BluetoothDisabledException;
import com.dravonia.igclibrary.service.NotificationChannelRegisterService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class MainActivity extends AppCompatActivity {
    /**
     * Only this request code makes onRequestPermissionsResult start the beacon scan again.
     */
    private static final int BEACON_SCAN_PERMISSION = 606;
    /**
     * Result arrives in onActivityResult; RESULT_OK restarts beaconScan.
     */
    private static final int BLUETOOTH_REQUEST = 8066;
    private static final int GPS_REQUEST = 8066;
    /**
     * Time of the last back press that showed the exit toast; 0 makes the first press always show
     * it.
     */
    private long lastBackPressTime = 0;
    /**
     * True until the first page finishes. It hides the loading screen once and keeps onResume from
     * calling window.onfocus before any page exists.
     */
    private boolean firstTime = true;
    private WebView webView;
    /**
     * Shown while a beacon scan runs and hidden by the scan callback or by the scan's error paths.
     */
    private View scanProgressView;
    /**
     * Used both for the media and notification request and for the Android 12+ Bluetooth request;
     * onRequestPermissionsResult acts on neither.
     */
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the login page is loaded first, and a push launch then replaces it with
        // /push before the permission prompt.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if( getSupportActionBar() != null ) getSupportActionBar().hide();

        // 최소 보여질 로딩시간
        final long startTime = System.currentTimeMillis();

        // Loading going.....
        ImageView imageView = findViewById(R.id.imageView);
        // Decoded without density scaling; see resizeDrawable.
        Bitmap mBitmap = resizeDrawable(R.drawable.loadingpage);
        imageView.setImageBitmap(mBitmap);

        scanProgressView = findViewById(R.id.scanProgressView);

        // WebView Setting
        webView = findViewById(R.id.webView);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // Remote WebView inspection is turned on only when the manifest marks the app debuggable.
        boolean isDebug = 0 != ( getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE );
        if( isDebug ) webView.setWebContentsDebuggingEnabled(true);

        // Cookies must be kept and written out, because syncFcm reads this store to send the
        // session cookie with its request.
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().flush();

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Cached copies are used even when stale; onReceivedHttpError clears the cache when it is
        // missing a file.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // Append the app marker to the user agent
        String currentUA = webSettings.getUserAgentString();
        webSettings.setUserAgentString(currentUA + "; 6; WebView");

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if( url.startsWith("seatbeacon://") ) {
                    beaconScan();
                    return true;
                } else return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void onPageFinished(WebView view, final String url) {
                super.onPageFinished(view, url);

                Log.d("URL[1]", ""+url);
                // Each finished load of a page under domain + "/first" sends the FCM token again.
                if( url.contains(getString(R.string.domain) + "/first")) syncFcm();

                if( firstTime ) {
                    firstTime = false;

                    // Keeps the loading screen up for at least 2000 ms after onCreate. If the page
                    // finishes at 1200 ms, the delay is 800 ms; if it finishes at 3000 ms, max()
                    // gives 0.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            Log.d("URL[2]", ""+url);
                            findViewById(R.id.layoutLoading).setVisibility(View.GONE);
                        }
                    }, Math.max(0, 2000 - (System.currentTimeMillis() - startTime)) );
                }
                CookieManager.getInstance().flush();
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);
                // Reads the WebView's current URL rather than the url argument; any /push page
                // dismisses the app's notifications.
                if(webView.getUrl().contains(getString(R.string.domain) + "/push")) {
                    clearNotification();
                }
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                CookieManager.getInstance().flush();
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                int statusCode = errorResponse.getStatusCode();
                String uri = request.getUrl().getPath();
                // A 504 only empties the cache. A 404 on a path containing /dist/ also reloads the
                // page so that it is fetched again. Other statuses are left alone.
                if(statusCode == 504) {
                    view.clearCache(true);
                } else if(statusCode == 404) {
                    if(uri == null) return;
                    if( uri.contains("/dist/")) {
                        view.clearCache(true);
                        view.reload();
                    }
                }

            }


        });
        webView.loadUrl( getString(R.string.domain) + "/mobile/login" );
        syncFcm();

        // Notification channels are registered on every launch.
        new NotificationChannelRegisterService().register((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));

        Bundle extras = getIntent().getExtras();
        // A launch from a notification carries google.message_id or push-click in its extras; such
        // launches go straight to /push.
        if( extras != null && extras.keySet() != null
            && (extras.getString("google.message_id") != null || extras.getString("push-click") != null ) ) {
            clearNotification();
            webView.loadUrl( getString(R.string.domain) + "/push" );
        }

        // The returned flag is ignored; a missing permission only shows the system prompt.
        checkAndRequestPermissions();
    }

    private void clearNotification() {
        NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels every notification this app has posted.
        if( nm != null ) nm.cancelAll();
    }

    /**
     * Gets the Firebase instance token asynchronously. On success, it POSTs a JSON body with type,
     * device model, ANDROID_ID and token to domain + fcm_register_path. The request runs on a
     * single-thread executor and carries the WebView cookies for the domain.
     */
    private void syncFcm() {
        FirebaseInstanceId.getInstance().getInstanceId()
            .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                @Override
                public void onSuccess(InstanceIdResult instanceIdResult) {
                    final String token = instanceIdResult.getToken();
                    HttpUrl url = HttpUrl.parse(getString(R.string.domain) + getString(R.string.fcm_register_path));
                    // HttpUrl.parse returns null for a string that is not an http or https URL;
                    // the token is then not sent.
                    if( url == null ) {
                        Log.d("FCM_RESULT", "URL parse error");
                        return;
                    }

                    ExecutorService executorService
                            = Executors.newFixedThreadPool(1);


                    FutureTask<Boolean> futureTask
                            = new FutureTask(new Callable<Boolean>() {
                        public Boolean call() {
                            String uuid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                            String data = "{\"type\": \"ANDROID\", \"userAgent\": \""+Build.MODEL+"\", \"uuid\": \""+uuid+"\", \"token\": \""+token+"\"}";
                            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=UTF-8"), data);
                            OkHttpClient client = new OkHttpClient();
                            Request request = new Request.Builder()
                                    .url(url)
                                    .post(body)
                                    .addHeader("Cookie", Objects.toString(CookieManager.getInstance().getCookie(getString(R.string.domain)), ""))
                                    .build();
                            // try-with-resources closes the response. The body, or "XX" on an
                            // IOException, is only logged, and call() returns true either way.
                            try (Response response = client.newCall(request).execute()) {
                                Log.d("FCM_RESULT", response.body() == null ? "" : response.body().string());
                            } catch (IOException e) {
                                Log.d("FCM_RESULT", "XX");
                                e.printStackTrace();
                            }

                            return true;
                        }
                    });
                    executorService.execute(futureTask);
                    // The pool's thread ends once the request is done.
                    executorService.shutdown();

                    // Loops until the task has finished, so onSuccess returns only after the POST
                    // is done.
                    while (true) {

                        try {
                            // Checking if futureTask is completed
                            if (futureTask.isDone() && !futureTask.isCancelled()) {
                                break;
                            }
                        }
                        catch (Exception e) {
                        }
                    }
                }
            });
    }

    /**
     * Each failed gate asks for what is missing and returns; the scan itself runs only after every
     * gate passes. The conditions are chained with else-if, so on Android 12+ the Bluetooth
     * permissions are checked first. Once they are granted, the admin and location permissions are
     * still checked in the next branch.
     */
    private void beaconScan() {
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && (checkSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.BLUETOOTH_ADVERTISE) != PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)) {
            String[] ACCESS_PERMISSION = new String[]{Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_ADVERTISE,
                    Manifest.permission.BLUETOOTH_CONNECT};
            requestPermissions(ACCESS_PERMISSION, REQUEST_ID_MULTIPLE_PERMISSIONS);
            return;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && (checkSelfPermission(Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            // Android M Permission check
            String[] ACCESS_PERMISSION = new String[]{Manifest.permission.BLUETOOTH_ADMIN,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION};

            requestPermissions(ACCESS_PERMISSION, BEACON_SCAN_PERMISSION);
            return;
        } else if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ) {
            // GPS 활성화 확인
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (locationManager == null || !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

                // 활성화되지 않았으면 활성화 설정 페이지로 보냄
                new AlertDialog.Builder(this).setMessage(R.string.request_gps)
                        .setPositiveButton(R.string.setting, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // The result uses a request code equal to BLUETOOTH_REQUEST, so it
                                // reaches that case in onActivityResult.
                                startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), GPS_REQUEST);
                            }
                        })
                        .setNegativeButton(R.string.close, null).show();

                return;
            }

        }



        // With no adapter, this asks the user to enable Bluetooth instead of scanning.
        if( ((BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter() == null ) {
            bluetoothOnRequest();
        } else {
            scanProgressView.setVisibility(View.VISIBLE);
            try {
                // The scan lasts 4500 ms, and the callback runs on BeaconScanner's Timer thread.
                BeaconScanner.getInstance(((BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).scan(4500, new BeaconScanCallback() {
                    @Override
                    public void callback(List<BeaconVO> list) {
                        // For beacons (1,2) and (1,5) this builds
                        // javascript:window.beaconCallback([{"major" : 1, "minor" : 2},{"major" :
                        // 1, "minor" : 5}]); an empty list gives ([]).
                        StringBuilder evalString = new StringBuilder();
                        evalString.append("javascript:window.beaconCallback([");
                        boolean flag = false;
                        for (BeaconVO beaconVO : list) {
                            // flag puts a comma before every entry except the first.
                            if( flag ) evalString.append(",");
                            evalString.append("{")
                                    .append("\"major\" : ").append(beaconVO.getMajor())
                                    .append(", \"minor\" : ").append(beaconVO.getMinor())
                                    .append("}");
                            flag = true;
                        }
                        evalString.append("]);");

                        // The WebView and views may only be touched on the UI thread, not on the
                        // Timer thread.
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A javascript: URL runs the call in the page that is currently
                                // loaded.
                                webView.loadUrl( evalString.toString() );
                                scanProgressView.setVisibility(View.GONE);
                            }
                        });
                    }
                });
            } catch (InterruptedException e) { // 이미 스캔중일 때
                Log.d("beacon", "interrupted");
                scanProgressView.setVisibility(View.GONE);
            } catch (BluetoothDisabledException e) { // 이미 Bluetooth 비활성화
                // Opens the system enable dialog; if the user agrees, onActivityResult starts the
                // scan again.
                bluetoothOnRequest();
                scanProgressView.setVisibility(View.GONE);
            }
        }
    }

    private void bluetoothOnRequest() {
        // The system dialog's answer arrives in onActivityResult under BLUETOOTH_REQUEST.
        startActivityForResult(
                new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
                BLUETOOTH_REQUEST
        );
    }

        /**
         * Decodes as ARGB_8888 and sets inDensity to the display density. decodeResource then also
         * takes the display density as its target, so the two are equal and no scaling happens.
         * The bitmap keeps the pixel size of the drawable file.
         */
        private Bitmap resizeDrawable(int id) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        if (options.inDensity != getResources().getDisplayMetrics().densityDpi) {
            options.inDensity = getResources().getDisplayMetrics().densityDpi;
        } else {
            return BitmapFactory.decodeResource(getResources(), id, options);
        }

        return BitmapFactory.decodeResource(getResources(), id, options);

    }

    /**
     * Only BEACON_SCAN_PERMISSION is handled. It re-reads the actual grants with
     * checkSelfPermission instead of grantResults, and restarts the scan when all three are
     * granted.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case BEACON_SCAN_PERMISSION:
                // 블루투스/위치 권한 체크
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && checkSelfPermission(Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED
                        && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    beaconScan();
                }
                break;
        }
    }

    /**
     * Collects every missing permission into one system prompt and returns true only when none is
     * missing. On Android 13+ it asks for READ_MEDIA_AUDIO, READ_MEDIA_IMAGES, READ_MEDIA_VIDEO
     * and POST_NOTIFICATIONS. Older versions ask for external storage write and read.
     */
    private boolean checkAndRequestPermissions() {
        int ReadingPermission = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ?
                ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_MEDIA_IMAGES) :
                ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE);

        int WritingPermission = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ?
                ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_MEDIA_AUDIO) :
                ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        List < String > listPermissionsNeeded = new ArrayList < > ();


        if (WritingPermission != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) listPermissionsNeeded.add(Manifest.permission.READ_MEDIA_AUDIO);
            else listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (ReadingPermission != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) listPermissionsNeeded.add(Manifest.permission.READ_MEDIA_IMAGES);
            else listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)) {
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED) listPermissionsNeeded.add(Manifest.permission.READ_MEDIA_VIDEO);
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) listPermissionsNeeded.add(Manifest.permission.POST_NOTIFICATIONS);
        }

        // An empty list means nothing needs asking, so no prompt is shown.
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[0]), REQUEST_ID_MULTIPLE_PERMISSIONS);
            return false;
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch( requestCode ) {
            case BLUETOOTH_REQUEST:
                if( resultCode == Activity.RESULT_OK ) beaconScan();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(webView.canGoBack()) {
                webView.goBack();
                return true;
            } else {
                if( System.currentTimeMillis() - lastBackPressTime > 3000 ) {
                    lastBackPressTime = System.currentTimeMillis();
                    Toast.makeText(this, R.string.tryToExit, Toast.LENGTH_LONG).show();
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cookies are written out before the WebView pauses, so the session survives if the
        // process is stopped.
        CookieManager.getInstance().flush();
        webView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
        CookieManager.getInstance().flush();

        // After the first page load, each return to the foreground calls the page's window.onfocus
        // handler.
        if( ! firstTime ) webView.loadUrl( "javascript:window.onfocus();" );
    }

}
