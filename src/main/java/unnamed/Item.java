package unnamed;

/**
 * A named entry whose behaviour is supplied by getAction.
 */
public abstract class Item
{
    public String name;

    public abstract Transporter getAction();
}
