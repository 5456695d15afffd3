/*
 * Base for JSON-backed replies. The JSON constructor stores the object and then calls Parse, which
 * subclasses override. Because Java runs that override before the subclass's own field
 * initializers, any subclass field given an initializer would be reset after parsing. Parse maps
 * "status" to mStatus, "message" to mErrorMessage and "message_display" to mMessage.
 */
package com.syrodex.sousvide.models;

import android.text.TextUtils;

import com.syrodex.sousvide.db.Base;

import org.json.JSONObject;

public class Reply extends Base
{
    public static final String SHOW_MESSAGE = "60007";

    public boolean mStatus = false;
    public String mErrorNumber;
    public String mMessage;
    public String mErrorMessage;
    public JSONObject mJson;

    public Reply()
    {
    }

    public Reply(JSONObject json) throws Exception
    {
        mJson = json;
        Parse();
    }

    /**
     * Missing keys leave the current values; mStatus defaults to false.
     */
    public void Parse() throws Exception
    {
        JSONObject json = getJson();
        if (json != null)
        {
            if (json.has("status"))
                this.mStatus = getValueB("status", json);

            if (json.has("message"))
                this.mErrorMessage = getValueS("message", json);

            if (json.has("message_display"))
                this.mMessage = getValueS("message_display", json);
        }
    }

    /**
     * Refreshes only mErrorMessage from "message"; the status and display message are left as they
     * are.
     */
    public void parseStatus()
    {
        JSONObject json = getJson();
        if (json != null)
        {
            if (json.has("message"))
                mErrorMessage = getValueS("message", json);
        }
    }

    public boolean getStatus()
    {
        return mStatus;
    }

    public String getErrorNumber()
    {
        return mErrorNumber;
    }

    public String getMessage()
    {
        return mMessage;
    }

    public JSONObject getJson()
    {
        return mJson;
    }

    /**
     * True only when status is false and mErrorNumber is exactly "00001" or "00000". A null or
     * empty error number returns false.
     */
    public boolean isInitializeError()
    {
        if (!TextUtils.isEmpty(mErrorNumber) && mErrorNumber.equals("00001") && !getStatus())
            return true;
        if (!TextUtils.isEmpty(mErrorNumber) && mErrorNumber.equals("00000") && !getStatus())
            return true;
        return false;
    }
}
