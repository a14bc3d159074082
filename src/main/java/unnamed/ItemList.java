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
            Main.getItems().add(item);
            Main.getStatusView().setItemCount(Main.getItems().size());
            // In auto mode the action is enabled as soon as at least one item exists.
            if(Main.isAutoEnabled() && Main.getItems().size() > 0)
            {
                Main.getStatusView().setActionEnabled(true);
            }
            // Processing starts with 0 after the counts are updated.
            Main.processItem(item, 0);
        }
        public void removeItem(Item item)
        {
            // The item is removed from both lists, and both counts are refreshed before the action
            // is disabled.
            Main.getActiveItems().remove(item);
            Main.getItems().remove(item);
            Main.getStatusView().setItemCount(Main.getItems().size());
            Main.getStatusView().setActiveCount(Main.getActiveItems().size());
            // In auto mode the action turns off once the last item is gone.
            if(Main.isAutoEnabled() && Main.getItems().size() == 0)
            {
                Main.getStatusView().setActionEnabled(false);
            }
            // Device-side removal runs as a separate task after local state is updated.
            AdbLocator.startTask(new RemoveTask(this, item));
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
