package nisi.ro.android.auto.rovinieta.classes.events;

/**
 * This event is used to switch between tabs
 */

public class SwitchTab {
    /**
     * Identifier of the tab to switch to. No range is checked here.
     */
    public int tabId;

    public SwitchTab(int tabId) {
        this.tabId = tabId;
    }
}
