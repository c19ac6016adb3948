package kd.bos.form.container;

/** Host stand-in: a tab container; keeps the current tab page. */
public class Tab extends Container {
    private String currentTab;

    public String getCurrentTab() { return currentTab; }
}
