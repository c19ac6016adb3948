package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

/** Stand-in for the host's app metadata: an app's id (here its number), name and home form. */
public class AppInfo {
    private final String number;
    private final LocaleString name;

    public AppInfo(String number, String name) {
        this.number = number;
        this.name = new LocaleString(name);
    }

    public String getId() { return number; }
    public String getAppId() { return number; }
    public String getNumber() { return number; }
    public LocaleString getName() { return name; }
    public String getHomeNum() { return number + "_apphome"; }
}
