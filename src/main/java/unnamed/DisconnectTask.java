/*
 * When executed, logs an item's disconnect and, if the forward manager maps that item to a
 * transport mode, stops that mode and removes the mapping.
 */
package unnamed;

import com.obvivik.reversetetheringserver.Main;

/**
 * Logs the disconnect of an item and closes its connection handle.
 */
public final class DisconnectTask extends Task
{
    private Item item;

    public DisconnectTask(ItemList.ItemManager _itemManager, Item item)
    {
        this.item = item;
    }

    @Override
    public final void execute()
    {
        ForwardManager server = Main.getForwardManager();


        Log.info(server, "Disconnected: " + item.name);
        TransportMode handle = server.modesByDevice.get(item);

        if(handle != null) {
            handle.stop();
            server.modesByDevice.remove(item);
        }
    }
}
