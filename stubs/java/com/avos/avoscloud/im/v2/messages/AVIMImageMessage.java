package com.avos.avoscloud.im.v2.messages;

import com.avos.avoscloud.im.v2.AVIMTypedMessage;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Stand-in for LeanCloud's image message (type -2) in the in-process IM. There is no cloud file
 * store: the image stays where it is and its file URL is a file:// URL of the local file, which
 * every client in this JVM can read. A path that is not a file is refused.
 */
public class AVIMImageMessage extends AVIMTypedMessage {

    private final String mFileUrl;

    public AVIMImageMessage(String localPath) throws IOException {
        super(-2);
        File file = new File(localPath);
        if (!file.isFile()) {
            throw new FileNotFoundException(localPath);
        }
        mFileUrl = "file://" + file.getAbsolutePath();
    }

    public String getFileUrl() {
        return mFileUrl;
    }

    @Override
    protected void putBody(JSONObject json) throws JSONException {
        // url is top-level here, whereas LeanCloud's image message nests it inside _lcfile.
        json.put("url", mFileUrl);
    }
}
