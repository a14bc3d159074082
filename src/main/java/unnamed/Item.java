package unnamed;

/**
 * A named device whose link is created by createTransporter.
 */
public abstract class Item
{
    public String name;

    public abstract Transporter createTransporter();
}
