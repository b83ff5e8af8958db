/*
 * Holds a notification channel ID and name together with the PushLogic to run on taps.
 * PushService.setup keeps the instance it is given in its public pushInfo field.
 */
package com.renlazo.push;

public class PushInfo {
    private String channelId;
    private String channelName;
    private PushLogic pushLogic;

    /**
     * No argument is checked, so any of them may be null.
     */
    public PushInfo(String channelId, String channelName, PushLogic logic){
        this.channelId = channelId;
        this.channelName = channelName;
        this.pushLogic = logic;

    }

    public String getChannelId() {
        return channelId;
    }

    public String getChannelName() {
        return channelName;
    }

    public PushLogic getPushLogic() {
        return pushLogic;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public void setPushLogic(PushLogic pushLogic) {
        this.pushLogic = pushLogic;
    }
}
