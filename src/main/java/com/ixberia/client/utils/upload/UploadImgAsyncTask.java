/*
 * Uploads a list of local images in the background and reports the outcome to a
 * TextHttpResponseHandler. doInBackground skips paths starting with "http" and swaps any file over
 * 500 KB for a compressed temporary copy. It then posts all the files in one request with the
 * access token as a query parameter, and deletes those temporary copies afterwards. The outcome
 * goes through mHandler rather than onPostExecute: message 1 calls onSuccess, and message 2 calls
 * onFailure with the shared result field.
 */
package com.ixberia.client.utils.upload;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.ixberia.client.chat.LoginInfo;
import com.ixberia.client.utils.ImgUtils;
import com.ixberia.client.utils.Logger;
import com.ixberia.client.utils.WDUrl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UploadImgAsyncTask extends AsyncTask<List<String>,Long,String> {
    /**
     * Written on the background thread before a message is sent, then read by mHandler; it holds
     * the server response or the exception message.
     */
    private String result;
    private TextHttpResponseHandler mTextHttpResponseHandler;
    private static final String TAG = "UploadImgAsyncTask";

    public UploadImgAsyncTask(TextHttpResponseHandler textHttpResponseHandler){
        mTextHttpResponseHandler=textHttpResponseHandler;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected String doInBackground(List<String>... params) {

        // Each progress count is widened to long and published; cumulative counts are dropped.
        HttpClientUtil.ProgressListener mProgressListener=new HttpClientUtil.ProgressListener() {
            @Override
            public void cumulative(long count) {
            }

            @Override
            public void progress(int count) {
                long currentLen=count;
                publishProgress(currentLen);
            }

        };

        try {
            List<String> paths = params[0];
            List<File> files = new ArrayList<>();
            // indexes in files of the compressed temporary copies, deleted after upload
            List<Integer> records=new ArrayList<>();
            for (int i=0;i<paths.size();i++){
                // Such paths are left out of the request entirely.
                if (paths.get(i).startsWith("http")){
                    continue;
                }
                File file0=new File(paths.get(i));
                try {
                    Logger.e("file length before",file0.length()+"");
                    // 500 * 1024 = 512000 bytes, so a file of exactly that size is sent as it is.
                    if (file0.length() > 500 * 1024) {
                        Bitmap bitmap= ImgUtils.getimage(paths.get(i));
                        String compressedPath=ImgUtils.savaBmp(bitmap);
                        file0=new File(compressedPath);
                        Logger.e("file length after",file0.length()+"");
                        // files.size() before the add is the index this copy is about to take, and
                        // the cleanup loop matches against that index.
                        records.add(files.size());
                    }
                    Logger.e("file path",file0.getAbsolutePath());
                    files.add(file0);
                } catch (Exception e) {
                    e.printStackTrace();
                    // An image that can't be prepared fails the whole upload rather than being
                    // left out.
                    throw e;
                }
            }
            RequestParams requestParams=new RequestParams();
            requestParams.put("access-token",LoginInfo.TOKEN);
            // The true argument has the library URL-encode the address while appending
            // access-token as a query string.
            String urlWithQueryString=AsyncHttpClient.getUrlWithQueryString(true,WDUrl.UPLOAD_IMGS,requestParams);
            result = FileUpload.post(urlWithQueryString, files, "UTF-8",mProgressListener);
            // Success is signalled before the temporary copies are deleted; the callback runs
            // later on the handler's thread.
            mHandler.sendEmptyMessage(1);
            // Deletes only the compressed copies whose indexes are in records, so the caller's own
            // files are never touched.
            for (int i=0;i<files.size();i++){
                for (int j=0;j<records.size();j++){
                    if (records.get(j)==i){
                        File f=files.get(i);
                        if (f.exists()){
                            f.delete();
                        }
                    }
                }
            }
            return result;
        }catch (Exception e){
            e.printStackTrace();
            // Any failure ends up here, including a rethrown image error; the message text becomes
            // the failure body, and null is returned.
            result = e.getMessage();
            mHandler.sendEmptyMessage(2);
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Long... values) {

    }

    @Override
    protected void onPostExecute(String s) {

    }

  /**
   * Built with no explicit Looper during construction, so it binds to the constructing thread's
   * looper and the callbacks run there; that thread must have a Looper.
   */
  private   Handler mHandler= new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    mTextHttpResponseHandler.onSuccess(0, null, result);
                    break;
                case 2:
                    mTextHttpResponseHandler.onFailure(1, null, result, null);
                    break;
            }
        }
    };
}
