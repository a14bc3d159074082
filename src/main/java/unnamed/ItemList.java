package unnamed;

import com.obvivik.reversetetheringserver.Main;

import java.util.List;

public abstract class ItemList
{
    /**
     * Keeps the shared item lists in Main and the status view counts in step.
     */
    public static class ItemManager
    {
        public void addItem(Item item)
        {
            Main.getKnownDevices().add(item);
            Main.getUi().setDetectedCount(Main.getKnownDevices().size());
            // In hidden mode the UI is shown as soon as at least one item exists.
            if(Main.isHidden() && Main.getKnownDevices().size() > 0)
            {
                Main.getUi().setVisible(true);
            }
            // Processing starts with 0 after the counts are updated.
            Main.connectWithRetry(item, 0);
        }
        public void removeItem(Item item)
        {
            // The item is removed from both lists, and both counts are refreshed before the UI is
            // hidden.
            Main.getConnectedDevices().remove(item);
            Main.getKnownDevices().remove(item);
            Main.getUi().setDetectedCount(Main.getKnownDevices().size());
            Main.getUi().setConnectedCount(Main.getConnectedDevices().size());
            // In hidden mode the UI is hidden again once the last item is gone.
            if(Main.isHidden() && Main.getKnownDevices().size() == 0)
            {
                Main.getUi().setVisible(false);
            }
            // Device-side removal runs as a separate task after local state is updated.
            AdbLocator.startTask(new DisconnectTask(this, item));
        }
    }

    public ItemManager manager;
    public ItemList(ItemManager manager)
    {
        this.manager = manager;
    }
    public abstract void refresh();
    public abstract List<? extends Item> getItems();
}
