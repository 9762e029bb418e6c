/*
 * Holds one counted reference to the pooled SalesHelper for the current user. Asking for a
 * different id closes the old reference before taking the new one. release gives the reference
 * back and must be the last call on the instance.
 */
package com.ixberia.client.ormlite.market;

import android.content.Context;

public class SalesHelperAware {
    private Context mContext;
    private String mUid;
    private SalesHelper mSalesHelper;

    public SalesHelperAware(Context ctx,String uid) {
        mContext = ctx;
        mUid = uid;
        mSalesHelper = SalesHelper.getHelper(mContext,uid);
    }

    public SalesHelper getSalesHelper(String uid) {
        if(!mUid.equals(uid)) {
            mSalesHelper.close();
            mSalesHelper = null;
            mSalesHelper = SalesHelper.getHelper(mContext,uid);
            mUid = uid;
        }
        return mSalesHelper;
    }

    public void release() {
        mSalesHelper.close();
        mSalesHelper = null;
    }
}
