/*
 * A plain holder, without Parcelable support, for an int session interval and two lists of policy
 * messages and assets. Its getters and setters return and store the list references exactly as
 * given.
 */
package com.lorritro.primetime.api.model;

import java.util.List;

public class DevicePolicyModel
{

    private int sessionInterval;
    private List<DevicePolicyMessageModel> messages;
    private List<DevicePolicyAssetsModel> assets;

    public int getSessionInterval()
    {
        return sessionInterval;
    }

    public void setSessionInterval(int sessionInterval)
    {
        this.sessionInterval = sessionInterval;
    }

    public List<DevicePolicyMessageModel> getMessages()
    {
        return messages;
    }

    public void setMessages(List<DevicePolicyMessageModel> messages)
    {
        this.messages = messages;
    }

    public List<DevicePolicyAssetsModel> getAssets()
    {
        return assets;
    }

    public void setAssets(List<DevicePolicyAssetsModel> assets)
    {
        this.assets = assets;
    }
}
